package de.obvevan.driverhud.dashboard

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import de.obvevan.driverhud.location.DiagnosticHealth
import de.obvevan.driverhud.location.DtcCompare
import de.obvevan.driverhud.location.ObdCommands
import de.obvevan.driverhud.location.ObdData
import de.obvevan.driverhud.location.ObdDtc
import de.obvevan.driverhud.location.ObdVin
import de.obvevan.driverhud.location.Readiness

import java.io.File
import java.util.Calendar

private val OK_GREEN = Fahrwise.OkGreen
private val HAZARD_AMBER = Fahrwise.WarnAmber
private val INCIDENT_RED = Fahrwise.WarnRed

/** Diagnose: Fehlerspeicher, Schnell-Diagnose, Freeze-Frame, AU-Bereitschaft
 *  und Speichern des Fehlerstands — alles über denselben ELM327-Adapter. */
@Composable
private fun TechnikPage(data: ObdData) {
    val ctx = LocalContext.current
    val dtc by ObdCommands.state.collectAsState()
    // Both flags are remembered state: they survive recomposition but reset when this page leaves
    // the composition.
    var confirmClear by remember { mutableStateOf(false) }
    var savedMsg by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🔧 Technik", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        CarFunctionsSection(data.vinMaker)
        Spacer(Modifier.height(16.dp))

        // Without a connection only this hint is shown. Diagnosis, readiness and all fault-memory
        // buttons are unavailable.
        if (!data.connected) {
            Text(
                "Für Fehlerspeicher & Live-Diagnose einen OBD-Adapter (ELM327) verbinden.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 14.sp,
            )
        } else {
            // Schnell-Diagnose aus den Live-Werten.
            val findings = DiagnosticHealth.check(data)
            Text(
                "🩺 Schnell-Diagnose",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            if (findings.isEmpty()) {
                Text("✅ keine Auffälligkeiten", color = OK_GREEN, fontSize = 14.sp)
            } else {
                findings.forEach { f ->
                    val color = when (f.level) {
                        DiagnosticHealth.Level.CRIT -> INCIDENT_RED
                        DiagnosticHealth.Level.WARN -> HAZARD_AMBER
                        DiagnosticHealth.Level.OK -> OK_GREEN
                    }
                    Text("• ${f.text}", color = color, fontSize = 13.sp)
                }
            }
            // Fahrzeug aus der VIN: VAG-Modell (sonst Hersteller und Typcode) und Baujahr.
            data.vin?.let { v ->
                Spacer(Modifier.height(8.dp))
                // Computed once per VIN. The current year is taken then and passed so the model
                // year can be resolved against it.
                val parts = remember(v) {
                    val nowYear = Calendar.getInstance().get(Calendar.YEAR)
                    val model = ObdVin.decodeVagModel(v)
                    val type = ObdVin.vagTypeCode(v)
                    val year = ObdVin.decodeModelYear(v, nowYear)
                    // The type code is added only when no model was decoded. With no model, no
                    // maker, type "X" and year 2015, the result is "? · Typ X · Bj. 2015". Without
                    // a year, that part is dropped.
                    listOfNotNull(
                        model ?: data.vinMaker ?: "?",
                        if (model == null && type != null) "Typ $type" else null,
                        year?.let { "Bj. $it" },
                    ).joinToString(" · ")
                }
                Text(
                    "Fahrzeug: $parts",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text("VIN $v", color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
            }
            // Wie viele Live-Werte (PIDs) das Fahrzeug unterstützt.
            data.supportedPidCount?.let { n ->
                Spacer(Modifier.height(8.dp))
                Text(
                    "Fahrzeug-Fähigkeiten: $n Live-Werte unterstützt",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 13.sp,
                )
            }
            // Öl-/Außentemperatur, soweit geliefert.
            val temps = listOfNotNull(
                data.oilTempC?.let { "Öl ${it}°C" },
                data.ambientC?.let { "Außen ${it}°C" },
            )
            if (temps.isNotEmpty()) {
                Text(temps.joinToString(" · "), color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
            }

            // AU-Bereitschaft (Readiness-Monitore).
            data.readiness?.let { r ->
                Spacer(Modifier.height(12.dp))
                val (txt, col) = when (r.verdict) {
                    Readiness.Verdict.READY -> "✅ Bereit für AU (alle ${r.supportedCount} Monitore bereit)" to OK_GREEN
                    Readiness.Verdict.ALMOST -> "🟡 Fast bereit — 1 Monitor offen" to HAZARD_AMBER
                    Readiness.Verdict.NOT_READY -> "🔴 Nicht AU-bereit — ${r.notReadyCount} Monitore offen" to INCIDENT_RED
                }
                Text("🧪 AU-Bereitschaft", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text(txt, color = col, fontSize = 14.sp)
                // The list of open monitors and the driving tip appear only when at least one
                // monitor is not ready.
                if (r.notReadyCount > 0) {
                    Text(
                        "Noch nicht bereit: ${r.notReady.joinToString(", ") { it.name }}",
                        color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp,
                    )
                    Text(
                        "Tipp: einige Tage normal fahren (Stadt + Landstraße + Autobahn), dann werden die Monitore bereit.",
                        color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            // Disabled while a read runs, so a second request cannot start on top of it.
            Button(
                onClick = { confirmClear = false; savedMsg = null; ObdCommands.requestRead() },
                enabled = !dtc.reading,
            ) { Text(if (dtc.reading) "Lese Fehlerspeicher …" else "Fehlerspeicher auslesen") }

            // An error takes precedence over results. Results appear only after a completed read
            // and never while a new read is in progress.
            if (dtc.error) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "⚠ Lesen/Löschen fehlgeschlagen — Verbindung weg? Erneut versuchen.",
                    color = INCIDENT_RED,
                    fontSize = 14.sp,
                )
            } else if (dtc.hasRead && !dtc.reading) {
                // Stored, pending and permanent codes are joined as they are. A code present in
                // more than one list appears once per list, so it counts more than once in size
                // and in clearable.
                val allCodes = dtc.dtcs + dtc.pending + dtc.permanent
                Spacer(Modifier.height(14.dp))
                if (allCodes.isEmpty()) {
                    Text("✅ Keine Fehlercodes", color = OK_GREEN, fontSize = 16.sp)
                } else {
                    DtcGroup("Gespeichert", dtc.dtcs, ctx)
                    dtc.freeze?.let { fz ->
                        Text("Im Fehlermoment: $fz", color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp)
                        Spacer(Modifier.height(6.dp))
                    }
                    DtcGroup("Vorläufig", dtc.pending, ctx)
                    DtcGroup("Permanent", dtc.permanent, ctx)
                    // Abgleich gegen den zuletzt gespeicherten Stand.
                    val lastSaved = remember(allCodes) {
                        // Any failure to read the history file, such as no file yet or no external
                        // files dir, gives an empty list and hides the comparison. Keyed on
                        // allCodes, so the file is read again only when the code list changes.
                        runCatching { File(ctx.getExternalFilesDir(null), "dtc_history.csv").readText() }
                            .getOrNull()?.let { DtcCompare.lastSaved(it) } ?: emptyList()
                    }
                    if (lastSaved.isNotEmpty()) {
                        val d = DtcCompare.diff(allCodes, lastSaved)
                        Spacer(Modifier.height(8.dp))
                        Text("Abgleich mit gespeichertem Stand:", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        if (d.unchanged) Text("unverändert", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                        else {
                            if (d.added.isNotEmpty()) Text("Neu: ${d.added.joinToString(", ")}", color = INCIDENT_RED, fontSize = 13.sp)
                            if (d.removed.isNotEmpty()) Text("Behoben/weg: ${d.removed.joinToString(", ")}", color = OK_GREEN, fontSize = 13.sp)
                        }
                    }
                    // Used only in the confirmation text, e.g. 2 clearable out of 5 codes reads "2
                    // von 5".
                    val clearable = allCodes.count { ObdDtc.clearable(it) }
                    Spacer(Modifier.height(8.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Whatever saveDtc returns is kept and shown in green below. A null result
                        // shows nothing.
                        Button(onClick = { savedMsg = saveDtc(ctx, allCodes) }) { Text("Auf Stick speichern") }
                        // While confirming, the delete button is hidden so the confirmation row
                        // below takes its place and cannot be opened twice.
                        if (!confirmClear) {
                            OutlinedButton(onClick = { confirmClear = true }) { Text("Fehler löschen") }
                        }
                    }
                    if (confirmClear) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Löschen sendet Mode 04 — zurücksetzbar sind nur Motor-Codes (P): " +
                                "$clearable von ${allCodes.size}. Codes mit 🔒 (Fahrwerk/Karosserie/Netzwerk) " +
                                "brauchen ein markenspezifisches Werkstatt-Tool.",
                            color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // The confirmation closes right away. The outcome of the clear reaches
                            // this screen only through ObdCommands.state, as a new read result or
                            // as error.
                            Button(onClick = { ObdCommands.requestClear(); confirmClear = false }) { Text("Ja, löschen") }
                            OutlinedButton(onClick = { confirmClear = false }) { Text("Abbrechen") }
                        }
                    }
                    savedMsg?.let { msg ->
                        Spacer(Modifier.height(8.dp))
                        Text(msg, color = OK_GREEN, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}
