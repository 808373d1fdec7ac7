/*
 * Renders a scrollable drive-statistics screen from stored trip scores and badge data.
 * ScoreHistoryScreen loads trip entries, earned badges and lifetime kilometres, derives the quick
 * stats from the entries, then lays out a header, a stat row, the full badge catalogue and up to
 * twenty trips. StatBlock draws one value-over-label cell, and scoreColor maps a score to a colour
 * band used by both the stat row and the trip rows. Closing is left to the caller through onClose.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.obvevan.driverhud.coreui.Fahrwise

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Drive statistics.
 *
 * Shows:
 *  • Quick stats: avg last 7 trips, all-time best, calm-streak, total km
 *  • Badges list — earned ✓ vs locked
 *  • Last 20 trips with date, distance, score
 */
@Composable
fun ScoreHistoryScreen(
    onClose: () -> Unit
) {
    val ctx     = LocalContext.current
    // remember has no keys, so the store reads happen once while the screen stays composed;
    // anything the stores record while it is open shows only after the screen leaves and re-enters
    // composition.
    val entries = remember { TripScoreStore.entries(ctx) }
    val badges  = remember { BadgeStore.earned(ctx) }
    val lifeKm  = remember { BadgeStore.lifetimeKm(ctx) }

    // Averages the first seven entries in the order the store returns them, with integer division,
    // so scores 90, 80 and 75 give 245 / 3 = 81; an empty list yields 0.
    val avg7 = entries.take(7).takeIf { it.isNotEmpty() }?.let { it.sumOf { d -> d.score } / it.size } ?: 0
    // Falls back to 0 when there are no entries, which the stat row shows as a dash.
    val best  = entries.maxOfOrNull { it.score } ?: 0
    val streak = TripScoreStore.calmStreak(entries)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier.fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(18.dp)
        ) {
            // Header row
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Fahr-Score & Abzeichen", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Button(onClick = onClose) { Text("Schließen") }
            }
            Spacer(Modifier.height(12.dp))

            // Quick stats row
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Any value of 0 or below is shown as a dash, and scoreColor gives it the
                // secondary colour.
                StatBlock("Ø letzte 7", if (avg7 > 0) "$avg7" else "—", scoreColor(avg7))
                StatBlock("Bestwert",  if (best  > 0) "$best" else "—", scoreColor(best))
                // The streak count turns green once it reaches 5; below that it uses the normal
                // text colour.
                StatBlock("Ruhe-Serie", "$streak", if (streak >= 5) Fahrwise.OkGreen else MaterialTheme.colorScheme.onBackground)
                // %.0f rounds to whole kilometres, so 12.6 km is shown as "13 km".
                StatBlock("Gesamt", String.format("%.0f km", lifeKm), MaterialTheme.colorScheme.onBackground)
            }
            Spacer(Modifier.height(18.dp))

            // Badges list
            Text("Abzeichen", color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // Iterates the whole badge catalogue, so locked badges are listed too; only a key
            // lookup in the earned map decides the tick, and the map's values are not read here.
            Badges.all.forEach { b ->
                val earned = badges.containsKey(b.id)
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start
                ) {
                    Text(b.emoji, fontSize = 20.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(horizontalAlignment = Alignment.Start) {
                        Text(b.nameDe, color = if (earned) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.secondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(b.descDe, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
                    }
                    // The weighted spacer takes the leftover width and pushes the tick or dash to
                    // the right edge.
                    Spacer(Modifier.weight(1f))
                    Text(if (earned) "✓" else "—", color = if (earned) Fahrwise.OkGreen else MaterialTheme.colorScheme.secondary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(18.dp))

            // Recent trips
            Text("Letzte Fahrten", color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            // When this hint appears, the forEach below draws no rows because the list is empty.
            if (entries.isEmpty()) {
                Text("Noch keine bewerteten Fahrten. Score gibt es ab 500 m Strecke und 1 min Fahrzeit.",
                    color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
            }
            // Remembered so the formatter is not rebuilt on every recomposition; the pattern has
            // no year and formats in the device's default time zone.
            val fmt = remember { SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY) }
            // Caps the list at twenty rows, however many entries the store holds.
            entries.take(20).forEach { d ->
                Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(fmt.format(Date(d.endMs)), color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                    Spacer(Modifier.width(10.dp))
                    Text(String.format("%.1f km", d.distanceKm), color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp)
                    Spacer(Modifier.weight(1f))
                    // Mini fine summary if any
                    val fines = buildList {
                        if (d.hardBrakes  > 0) add("${d.hardBrakes}×⛔")
                        if (d.hardAccels  > 0) add("${d.hardAccels}×🚀")
                        if (d.overspeedPct > 0) add("${d.overspeedPct}%▲")
                    }
                    // The text and its trailing gap are both skipped for a trip without fines, so
                    // no extra gap sits before the score.
                    if (fines.isNotEmpty()) {
                        Text(fines.joinToString(" "), color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
                        Spacer(Modifier.width(10.dp))
                    }
                    Text("${d.score}", color = scoreColor(d.score), fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
private fun StatBlock(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(label, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
    }
}

@Composable
private fun scoreColor(score: Int): Color = when {
    score >= 85 -> Fahrwise.OkGreen
    score >= 60 -> Fahrwise.WarnAmber
    score > 0   -> Fahrwise.WarnRed
    else        -> MaterialTheme.colorScheme.secondary
}
