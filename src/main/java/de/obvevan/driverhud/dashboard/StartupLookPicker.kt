/*
 * Shows a full-screen overlay with a horizontally scrollable row of cards, one per entry in
 * Presets.all, and reports a tapped card through onPick. Each card pairs the preset name and
 * description with a small mosaic built from its fahrtLayout tiles. miniPack groups consecutive
 * SMALL tiles into pairs and keeps at most four rows. miniLabel turns widget ids into short
 * captions. Two effects share the interacted flag: the first sets it once scrolling begins, and
 * the second runs the 4.5 s auto-dismiss timer only while it is still false.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Beim Start ein **horizontal scrollbarer „Lookbook“** wischbarer Look-Karten; jede
 * Karte zeigt Namen + Beschreibung + ein verkleinertes Layout-Preview-Mosaik, so dass
 * man sieht, welche Widgets bei welchem Look wie angeordnet sind. Antippen wählt
 * über [onPick].
 *
 * Auto-Dismiss nach 4,5 s, solange der Nutzer **nicht** scrollt — sobald der Nutzer
 * ein Mal gewischt hat, gibt es kein automatisches Schließen mehr.
 */
@Composable
fun StartupLookPicker(
    selectedId: String?,
    onPick: (Preset) -> Unit,
    onDismiss: () -> Unit,
) {
    val scroll = rememberScrollState()
    // Once set to true, nothing in this composable sets it back, so the auto-dismiss cannot
    // restart while the overlay stays in the composition.
    var interacted by remember { mutableStateOf(false) }

    // Keyed on the scroll state, this effect reruns each time scrolling starts or stops. Only the
    // start of a scroll changes the flag.
    LaunchedEffect(scroll.isScrollInProgress) {
        if (scroll.isScrollInProgress) interacted = true
    }
    // When interacted becomes true, the key changes and Compose cancels the pending delay, so
    // onDismiss is not called. Tapping a card or the button does not set interacted, so after a
    // tap without a swipe the timer keeps running.
    LaunchedEffect(interacted) {
        if (!interacted) {
            delay(4500L)
            onDismiss()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.94f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "Look wählen",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // The hint tracks the same flag, so it changes as soon as the first swipe starts.
            Text(
                if (interacted) "Karte tippen zum Anwenden"
                else "Bleibt gleich automatisch beim aktuellen …",
                modifier = Modifier.padding(top = 2.dp, bottom = 12.dp),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(scroll)
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A card is highlighted when its id equals selectedId, so a null selectedId
                // highlights no card with a non-null id.
                Presets.all.forEach { preset ->
                    LookCard(
                        preset = preset,
                        selected = preset.id == selectedId,
                        onClick = { onPick(preset) },
                    )
                }
            }
            Spacer(Modifier.height(14.dp))
            Button(onClick = onDismiss) {
                Text("Schließen")
            }
        }
    }
}

@Composable
private fun LookCard(preset: Preset, selected: Boolean, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .width(190.dp)
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))
            .border(
                width = 2.dp,
                color = if (selected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surface,
                shape = RoundedCornerShape(16.dp),
            )
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "${preset.category.emoji}  ${preset.nameDe}",
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        MiniPreview(preset)
        Spacer(Modifier.height(6.dp))
        Text(
            preset.descDe,
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 11.sp,
            maxLines = 2,
        )
    }
}

/**
 * Verkleinertes Mosaik der Look-Kacheln: kleine Kacheln landen als Paar
 * nebeneinander, höchstens vier Zeilen. Widget-Namen sind klein gerendert.
 */
@Composable
private fun MiniPreview(preset: Preset) {
    // Rows come pre-packed: each inner list is one line of the mosaic, with one or two tiles.
    val rows = miniPack(preset.fahrtLayout)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .background(MaterialTheme.colorScheme.background, RoundedCornerShape(10.dp))
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        rows.forEach { rowTiles ->
            Row(
                modifier = Modifier.fillMaxWidth().weight(1f),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowTiles.forEach { tile ->
                    MiniTile(tile, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun MiniTile(tile: PlacedTile, modifier: Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(6.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            miniLabel(tile.widgetId),
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Walks the tiles in order and holds one SMALL tile until a second arrives. Any non-SMALL tile
 * first flushes the held tile as its own row and then takes a full row. For the sizes SMALL,
 * SMALL, large, SMALL, SMALL, SMALL, this gives [S,S], [L], [S,S], [S], and the fourth row holds
 * the fifth small tile.
 */
private fun miniPack(tiles: List<PlacedTile>): List<List<PlacedTile>> {
    val rows = ArrayList<List<PlacedTile>>()
    var pending: PlacedTile? = null
    for (tile in tiles) {
        if (tile.size == TileSize.SMALL) {
            val p = pending
            if (p == null) pending = tile else { rows += listOf(p, tile); pending = null }
        } else {
            pending?.let { rows += listOf(it); pending = null }
            rows += listOf(tile)
        }
    }
    // A trailing unpaired SMALL tile still gets its own row, so no tile is lost before truncation.
    pending?.let { rows += listOf(it) }
    // Only the first four rows appear in the preview; tiles beyond them are dropped without any
    // marker.
    return rows.take(4)
}

/**
 * Any id not listed here is shown as the raw id.
 */
private fun miniLabel(id: String): String = when (id) {
    "speed" -> "Tacho"
    "rpm" -> "Drehz."
    "trip" -> "km"
    "clock" -> "Uhr"
    "gps" -> "GPS"
    "speedlimit", "limitsign" -> "Limit"
    "heading" -> "Richtung"
    else -> id
}
