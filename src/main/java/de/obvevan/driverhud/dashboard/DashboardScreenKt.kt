package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.coreui.Fahrwise
import de.obvevan.driverhud.location.CarProcedures
import de.obvevan.driverhud.location.TrackComparison
import de.obvevan.driverhud.location.TrackRecorder

private val OK_GREEN = Fahrwise.OkGreen
private val INCIDENT_RED = Fahrwise.WarnRed

// State accessors used by the car functions section
private fun carFunctionsSectionLambda79(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun carFunctionsSectionLambda80(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun carFunctionsSectionLambda87(state: MutableState<CarProcedures.Brand>): CarProcedures.Brand {
    return state.value
}

private fun carFunctionsSectionLambda90(state: MutableState<String>): String {
    return state.value
}

private fun carFunctionsSectionLambda96(
    brand: CarProcedures.Brand,
    state: MutableState<CarProcedures.Brand>,
    state1: MutableState<String>
) {
    carFunctionsSectionLambda88(state, brand)
    carFunctionsSectionLambda91(state1, null)
}

@Composable
private fun StreckePage(lat: Double?, lon: Double?) {
    val ctx = LocalContext.current
    val rec by TrackRecorder.state
        .collectAsState()
    val cmp by TrackComparison.state.collectAsState()
    var name by remember { mutableStateOf("") }
    var refresh by remember { mutableStateOf(0) }
    // If external app storage is unavailable, internal files are used instead. Saving and listing
    // tracks use this same directory.
    val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
    // The saved-track list is read again when refresh is bumped or when recording starts or stops,
    // so discarding a run also refreshes the list without touching refresh.
    val tracks = remember(refresh, rec.recording) { TrackRecorder.savedTracks(dir) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "🏁 Strecke",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))

        // ---- Streckenvergleich (Referenz-Live-Delta) ----
        if (cmp.active) {
            Text(
                "🎯 Aktiv: ${cmp.name}",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // An active comparison that is not yet running has no delta or progress to show.
            if (!cmp.running) {
                Text(
                    "Zum Start fahren — Messung beginnt automatisch.",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 13.sp
                )
            } else if (cmp.hasTimes) {
                // A negative delta turns green and a positive one red. For example, -2300 ms shows
                // "-2.3 s" in green and 1500 ms shows "+1.5 s" in red. A zero delta shows "+0.0 s"
                // in green, because the sign test and the colour test both include zero.
                val d = cmp.deltaMs / 1000.0
                Text(
                    (if (d >= 0) "+%.1f s" else "%.1f s").format(d),
                    color = if (d <= 0) OK_GREEN else INCIDENT_RED,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "${cmp.progressPct}% der Strecke",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 13.sp
                )
            } else {
                Text(
                    "${cmp.progressPct}% der Strecke (keine Zeit gespeichert)",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
            }
            // Spritverbrauch gegen die Referenz (nur während laufender Messung)
            if (cmp.running && cmp.hasFuel) {
                // Fuel uses the same sign and colour rule as the time delta, with two decimals.
                // For example, 0.125 shows "+0.13 L" in red.
                val dl = cmp.deltaLiters
                Text(
                    (if (dl >= 0) "+%.2f L" else "%.2f L").format(dl) + " Sprit ggü. Referenz",
                    color = if (dl <= 0) OK_GREEN else INCIDENT_RED,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(10.dp))
            // This stops only the comparison and does not affect a recording in progress.
            OutlinedButton(onClick = { TrackComparison.stop() }) {
                Text("Vergleich beenden")
            }
            Spacer(Modifier.height(16.dp))
        }

        if (rec.recording) {
            // ---- Live-Aufnahme ----
            Text(
                "● Aufnahme läuft",
                color = INCIDENT_RED,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            // For example, 12345 m and 125 s show as "12.35 km · 2:05 min". The seconds are always
            // zero-padded to two digits.
            Text(
                "%.2f km · %d:%02d min".format(
                    rec.meters / 1000.0,
                    rec.seconds / 60,
                    rec.seconds % 60
                ),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp
            )
            Text(
                "Ø %.0f · max %d km/h".format(rec.avgKmh, rec.maxKmh),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 14.sp
            )
            // Verbrauch: mit Durchschnitt, falls verfügbar, sonst nur die Liter.
            val l100 = rec.avgL100
            // When avgL100 is null, only the total litres are shown.
            Text(
                if (l100 != null) "Verbrauch Ø %.1f L/100km · %.2f L".format(l100, rec.liters)
                else "%.2f L verbraucht".format(rec.liters),
                color = OK_GREEN,
                fontSize = 14.sp
            )
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The current name is passed before it is cleared. Bumping refresh forces the list
                // to be read again.
                Button(onClick = {
                        TrackRecorder.stopAndSave(dir, name)
                        name = ""; refresh++
                    }) { Text("Aufzeichnung speichern") }
                // Cancelling does not bump refresh. The list still updates because rec.recording
                // changes.
                OutlinedButton(onClick = { TrackRecorder.cancel() }) { Text("Verwerfen") }
            }
        } else {
            // ---- Aufnahme starten ----
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                label = { Text("Streckenname (optional)") }, singleLine = true
            )
            Spacer(Modifier.height(10.dp))
            Button(onClick = { TrackRecorder.start() }) { Text("Aufnahme starten") }
        }

        Spacer(Modifier.height(16.dp))
        // ---- Gespeicherte Strecken → als Referenz laden ----
        if (tracks.isNotEmpty()) {
            Text(
                "Gespeicherte Strecken (tippen = dagegen fahren):",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            // Each entry is a file paired with its display name. Tapping it loads that file as the
            // comparison reference.
            for ((f, nm) in tracks) {
                Text(
                    "▸ $nm",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { TrackComparison.load(f) }
                        .padding(vertical = 6.dp)
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        // ---- Parkplatz: wo steht das Auto? ----
        Text(
            "🅿 Parkposition",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(4.dp))
        var park by remember { mutableStateOf(0) } // nur um nach Speichern/Löschen neu zu lesen
        // The text is worked out again when the position or the park counter changes. Saving or
        // clearing alone leaves lat and lon the same, so park is the key that triggers the
        // re-read.
        val info = remember(park, lat, lon) { ParkStore.infoTo(ctx, lat, lon) }
        if (info != null) {
            Text(
                "Zum Auto: $info", color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The button's enabled state looks only at lat, so the click checks both
                // coordinates before saving.
                Button(
                    onClick = {
                        if (lat != null && lon != null) { ParkStore.save(ctx, lat, lon); park++ }
                    },
                    enabled = lat != null
                ) { Text("Neuen Parkplatz merken") }
                OutlinedButton(onClick = { ParkStore.clear(ctx); park++ }) { Text("Entfernen") }
            }
        } else {
            Button(
                onClick = {
                    if (lat != null && lon != null) { ParkStore.save(ctx, lat, lon); park++ }
                },
                enabled = lat != null
            ) { Text(if (lat != null) "Parkplatz hier merken" else "Warte auf GPS …") }
        }
    }
}
