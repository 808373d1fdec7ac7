/*
 * Shows the drive log. It reads drive_log.csv once from the app's external files dir, groups its
 * rows into trips with Logbook.parseRows and Logbook.aggregate, and lists each trip with start
 * time, distance, minutes and top speed. Two buttons export the data, one as a logbook to share
 * and one as a GPX file, and their result appears as a message line under the buttons.
 */
package de.obvevan.driverhud

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.Logbook
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Fahrt-Protokoll: Fahrten aus drive_log.csv, Export als Fahrtenbuch oder GPX. */
@Composable
fun LogScreen(onClose: () -> Unit) {
    val ctx = LocalContext.current
    val log = remember { File(ctx.getExternalFilesDir(null), "drive_log.csv") }
    val trips = remember {
        // This is computed once while the screen stays composed, so trips written meanwhile only
        // show after reopening. Any failure while reading or parsing, such as a missing file,
        // gives an empty list instead of an exception. reversed() flips the order that aggregate
        // returns.
        runCatching { log.useLines { Logbook.aggregate(Logbook.parseRows(it)) } }.getOrDefault(emptyList()).reversed()
    }
    // Result text of the last export button press; null hides the message line.
    var msg by remember { mutableStateOf<String?>(null) }
    val fmt = remember { SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY) }
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // The column scrolls because the trip list has no upper bound.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("📒 Fahrt-Protokoll", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(log.absolutePath, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
            if (trips.isEmpty()) Text("Noch keine Fahrten aufgezeichnet.", color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp)
            // durationS / 60 is integer division, so a 119 s trip shows as 1 min. The distance is
            // printed with one decimal.
            trips.forEach { t ->
                Text(
                    "${fmt.format(Date(t.startMs))} · %.1f km · %d min · max %d km/h".format(t.distanceKm, t.durationS / 60, t.maxSpeedKmh),
                    color = MaterialTheme.colorScheme.onBackground, fontSize = 14.sp,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // exportAndShare returns false when there is nothing to export. Only that case
                // sets a message here.
                Button(onClick = {
                    if (!LogbookExport.exportAndShare(ctx, "Privat")) msg = "Kein Fahrtenbuch zu exportieren"
                }) { Text("Fahrtenbuch teilen") }
                // exportGpx returns the saved path, or null when there is no route. Either way the
                // message is replaced.
                OutlinedButton(onClick = {
                    msg = RouteExport.exportGpx(ctx)?.let { "GPX gespeichert: $it" } ?: "Keine Route zu exportieren"
                }) { Text("GPX exportieren") }
            }
            msg?.let { Text(it, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp) }
            OutlinedButton(onClick = onClose) { Text("Schließen") }
        }
    }
}
