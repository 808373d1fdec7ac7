/*
 * Renders a full-screen, scrollable list of third-party data sources and their licenses. The
 * caller supplies onOpenLink and onClose, so the screen never opens links or navigates by itself.
 * A header row with a close button and a short intro come first, then one card for each entry of
 * Attributions.all, in list order. Each card shows the title, license and usage text, plus a link
 * line when linkLabel is set. A card can be tapped only when its url is non-null, and a tap passes
 * that url to onOpenLink.
 */
package de.obvevan.driverhud

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen "Datenquellen & Lizenzen": listet alle Drittanbieter-Daten
 * (Quelle + Lizenz) mit Link, damit Nutzer die Quellennennung transparent
 * sehen.
 */
@Composable
fun AttributionScreen(
    onOpenLink: (String) -> Unit,
    onClose: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        // Insets padding comes before verticalScroll, so content scrolls within the safe area and
        // not under the system bars. The 20dp padding comes after the scroll, so it belongs to the
        // scrolled content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // SpaceBetween pins the title to the left edge and the close button to the right edge,
            // however long the title is.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Datenquellen & Lizenzen",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                Button(onClick = onClose) { Text("✕  Schließen") }
            }
            Text(
                "Fahrwise nutzt offene Daten Dritter. Hier die Quellen und ihre Lizenzen.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp
            )

            // Cards are emitted directly inside the scrolling Column. All of them are composed at
            // once, not lazily.
            for (src in Attributions.all) {
                SourceCard(src, onOpenLink)
            }
        }
    }
}

/**
 * Builds one bordered-free rounded card for a source; the url and linkLabel fields are handled
 * separately, as described below.
 */
@Composable
private fun SourceCard(src: DataSource, onOpenLink: (String) -> Unit) {
    // Nur Karten mit URL sind antippbar.
    val clickable = src.url?.let {
        Modifier.clickable { onOpenLink(it) }
    } ?: Modifier

    // The clickable modifier sits after the background and before the 16dp padding, so the tap
    // area covers the whole card including its inner padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .then(clickable)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            src.title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            src.licenseDe,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 13.sp
        )
        Text(
            src.usedForDe,
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 12.sp
        )
        // The link line depends only on linkLabel and not on url. A card with a label but no url
        // shows the line but cannot be tapped.
        src.linkLabel?.let {
            Text(
                "🔗 $it",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
