/*
 * Shows a finished car report as one full-screen, vertically scrolling page: title with a close
 * button, vehicle, an optional reading notice, the coloured verdict, one label/value row per
 * report line, save and share buttons and a closing disclaimer. It holds no state of its own apart
 * from the remembered scroll position. All actions go back to the caller through the three
 * callbacks. Severity levels become colours only through levelColor, so the verdict and every line
 * value follow one mapping.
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
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.obvevan.driverhud.coreui.Fahrwise
import de.obvevan.driverhud.location.CarReport

/**
 * levelColor and the reading notice draw their colours from these aliases.
 */
private val R_OK = Fahrwise.OkGreen
private val R_AMBER = Fahrwise.WarnAmber
private val R_RED = Fahrwise.WarnRed

@Composable
fun ReportScreen(
    report: CarReport.Report,
    reading: Boolean,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Insets padding comes before verticalScroll so the scrolling area stays out of system
        // bars, and the 18dp padding comes after it so it scrolls along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(report.title, color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Button(onClick = onClose) { androidx.compose.material3.Text("Schließen") }
            }
            Spacer(Modifier.height(6.dp))
            Text(report.vehicle, color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
            // The reading flag only adds a notice; the report below is rendered whether or not
            // reading is true.
            if (reading) {
                Spacer(Modifier.height(6.dp))
                Text("Fehlerspeicher wird gelesen …", color = R_AMBER, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            Text(report.verdict, color = levelColor(report.verdictLevel), fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // One row per entry, in list order; an empty list leaves only the two spacers between
            // verdict and buttons.
            for (l in report.lines) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        "${l.label}: ",
                        color = MaterialTheme.colorScheme.onBackground,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // Only the value takes the level colour; the label keeps the plain text
                    // colour.
                    Text(l.value, color = levelColor(l.level), fontSize = 13.sp)
                }
            }
            Spacer(Modifier.height(20.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both buttons take weight 1f, so they split the width equally after the 10dp gap.
                Button(onClick = onSave, modifier = Modifier.weight(1f)) { androidx.compose.material3.Text("Als Text speichern") }
                Button(onClick = onShare, modifier = Modifier.weight(1f)) { androidx.compose.material3.Text("Teilen / senden") }
            }
            Spacer(Modifier.height(10.dp))
            // The screen writes nothing itself; saving happens only through onSave.
            Text(
                "OBD-Auswertung — ersetzt keine Werkstatt-/HU-Prüfung. Gespeichert unter reports/.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * The when has no else branch, so adding a Level constant stops compilation here until it gets a
 * colour; INFO uses a fixed grey rather than a palette colour.
 */
private fun levelColor(l: CarReport.Level) = when (l) {
    CarReport.Level.OK -> R_OK
    CarReport.Level.WARN -> R_AMBER
    CarReport.Level.CRIT -> R_RED
    CarReport.Level.INFO -> Color(0xFF9E9E9E)
}
