/*
 * Shows OBD engine data as dashboard tiles: two fixed pages with 2x3 grids (ObdPage, ObdPage2),
 * plus the OBD_WIDGETS list of freely placeable tiles built from ObdTileWidget. Every value is
 * drawn by ObdValue, which dims the placeholder "—" and colours other values by a warning level of
 * 0 to 2. coolantLevel and voltageLevel derive that level from fixed thresholds, and the rpm tile
 * derives its own. When the data is not connected, the pages draw a status screen instead of
 * tiles.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.obvevan.driverhud.coreui.Fahrwise
import de.obvevan.driverhud.location.ObdData
import de.obvevan.driverhud.location.ObdStatus

/**
 * ObdValue uses red for level 2 and amber for level 1.
 */
private val OBD_RED = Fahrwise.WarnRed
private val OBD_AMBER = Fahrwise.WarnAmber

/**
 * Each lambda returns null for a missing reading, and ObdTileWidget shows that as "—". Only the
 * coolant and voltage entries pass a level function; the rest keep the default of 0. Consumption
 * has an empty unit because the formatted text already ends in L/100 or L/h. Runtime prints
 * seconds as minutes:seconds, so 125 becomes "2:05".
 */
val OBD_WIDGETS = listOf(
    ObdTileWidget("obd_coolant", "Kühlmittel", "°C", { it.coolantC?.toString() }, { coolantLevel(it.coolantC, true) }),
    ObdTileWidget("obd_load", "Motorlast", "%", { it.loadPct?.toString() }),
    ObdTileWidget("obd_throttle", "Drosselklappe", "%", { it.throttlePct?.toString() }),
    ObdTileWidget("obd_intake", "Ansaugluft", "°C", { it.intakeC?.toString() }),
    ObdTileWidget("obd_map", "Ansaugdruck", "kPa", { it.mapKpa?.toString() }),
    ObdTileWidget("obd_fuel", "Tank", "%", { it.fuelPct?.toString() }),
    ObdTileWidget("obd_consum", "Verbrauch", "",
        { it.consumptionL100?.let { c -> "%.1f L/100".format(c) } ?: it.fuelRateLh?.let { r -> "%.1f L/h".format(r) } }),
    ObdTileWidget("obd_gear", "Gang", "", { it.gear?.toString() }),
    ObdTileWidget("obd_volt", "Batterie", "V (ca.)", { it.voltage?.let { v -> "%.1f".format(v) } }, { voltageLevel(it.voltage, true) }),
    ObdTileWidget("obd_runtime", "Laufzeit", "min", { it.runtimeS?.let { s -> "%d:%02d".format(s / 60, s % 60) } }),
    ObdTileWidget("obd_dist", "seit Reset", "km", { it.distClearedKm?.toString() })
)

/** Hauptseite: Drehzahl, Kühlmittel, Motorlast und Ansaugwerte als 2x3-Raster. */
@Composable
fun ObdPage(obd: ObdData, warnVisual: Boolean = true) {
    // The early return means no tile is composed while disconnected.
    if (!obd.connected) { ObdNotConnected(obd); return }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        // Both rows share the column height equally, and each tile takes a third of its row's
        // width.
        Row(Modifier.weight(1f).fillMaxWidth()) {
            ObdTile(Modifier.weight(1f)) {
                // Aufmerksamkeit ab 5000/min.
                val rpm = obd.rpm
                // Only levels 0 and 2 occur here: 5000 or more turns red when warnVisual is set. A
                // null rpm counts as 0, so it never warns.
                ObdValue("Drehzahl", rpm?.toString() ?: "—", "1/min",
                    if (warnVisual && (rpm ?: 0) >= 5000) 2 else 0)
            }
            ObdTile(Modifier.weight(1f)) {
                // For example, 105 °C yields level 1 (amber), and 112 °C yields level 2.
                ObdValue("Kühlmittel", obd.coolantC?.toString() ?: "—", "°C", coolantLevel(obd.coolantC, warnVisual))
            }
            ObdTile(Modifier.weight(1f)) {
                ObdValue("Motorlast", obd.loadPct?.toString() ?: "—", "%")
            }
        }
        Row(Modifier.weight(1f).fillMaxWidth()) {
            ObdTile(Modifier.weight(1f)) { ObdValue("Drosselklappe", obd.throttlePct?.toString() ?: "—", "%") }
            ObdTile(Modifier.weight(1f)) { ObdValue("Ansaugluft", obd.intakeC?.toString() ?: "—", "°C") }
            ObdTile(Modifier.weight(1f)) { ObdValue("Ansaugdruck", obd.mapKpa?.toString() ?: "—", "kPa") }
        }
    }
}

@Composable
fun ObdPage2(obd: ObdData, warnVisual: Boolean = true) {
    if (!obd.connected) { ObdNotConnected(obd); return }
    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(Modifier.weight(1f).fillMaxWidth()) {
            ObdTile(Modifier.weight(1f)) {
                // Ist PID 0x2F nicht unter den unterstützten PIDs, wird das statt der
                // Einheit angezeigt.
                val pid2F = 0x2F in obd.supportedPids
                // With an empty supportedPids list the unit stays "%". Only a non-empty list that
                // lacks 0x2F replaces it with the hint.
                val unverfuegbar = obd.supportedPids.isNotEmpty() && !pid2F
                ObdValue("Tank", obd.fuelPct?.toString() ?: "—",
                    if (unverfuegbar) "n. unterstützt" else "%")
            }
            ObdTile(Modifier.weight(1f)) {
                // Per-100-km consumption wins over the hourly rate. The unit follows
                // consumptionL100 alone, so when both are null the tile shows "—" with "L/h".
                ObdValue("Verbrauch",
                    obd.consumptionL100?.let { "%.1f".format(it) }
                        ?: obd.fuelRateLh?.let { "%.1f".format(it) } ?: "—",
                    if (obd.consumptionL100 != null) "L/100km" else "L/h")
            }
            ObdTile(Modifier.weight(1f)) { ObdValue("Gang", obd.gear?.toString() ?: "—", "(geschätzt)") }
        }
        Row(Modifier.weight(1f).fillMaxWidth()) {
            ObdTile(Modifier.weight(1f)) {
                ObdValue("Batterie", obd.voltage?.let { "%.1f".format(it) } ?: "—", "V (ca.)", voltageLevel(obd.voltage, warnVisual))
            }
            ObdTile(Modifier.weight(1f)) {
                // For example, 3725 seconds gives 62 and 5, shown as "62:05".
                ObdValue("Laufzeit", obd.runtimeS?.let { "%d:%02d".format(it / 60, it % 60) } ?: "—", "min")
            }
            ObdTile(Modifier.weight(1f)) { ObdValue("seit Reset", obd.distClearedKm?.toString() ?: "—", "km") }
        }
    }
}

@Composable
private fun ObdNotConnected(data: ObdData) {
    // Status statt pauschal "nicht verbunden": zeigt, ob gerade gesucht oder verbunden wird.
    val (titel, hinweis) = when (data.status) {
        // SEARCHING and CONNECTING get their own messages; every other status falls through to the
        // generic hint.
        ObdStatus.SEARCHING -> "🔍 Suche OBD-Adapter…" to
            "Zündung an, Adapter gesteckt? Bluetooth aktiv?"
        ObdStatus.CONNECTING -> "🔗 Verbinde mit Adapter…" to
            "ELM327 wird initialisiert, einen Moment."
        else -> "🔌 OBD nicht verbunden" to
            "Bluetooth-Adapter (ELM327) koppeln,\ndann erscheinen hier Motordaten."
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(titel, color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp)
            Text(hinweis, color = MaterialTheme.colorScheme.secondary, fontSize = 14.sp)
        }
    }
}

@Composable
private fun ObdTile(modifier: Modifier, content: @Composable () -> Unit) {
    // Padding comes before background, so each surface is inset by 4 dp, which leaves visible gaps
    // between neighbouring tiles.
    Box(modifier.fillMaxHeight().padding(4.dp)
        .background(MaterialTheme.colorScheme.surface, MaterialTheme.shapes.large),
        contentAlignment = Alignment.Center) { content() }
}

@Composable
private fun ObdValue(label: String, value: String, unit: String, level: Int = 0) {
    // Missing values are recognised by the literal "—" string, which every caller passes as its
    // fallback. Label, value and unit all fade together.
    val dim = if (value == "—") 0.32f else 1f
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center) {
        Text(label, color = MaterialTheme.colorScheme.secondary.copy(alpha = dim), fontSize = 13.sp)
        Text(
            value,
            color = when {
                // This check comes first, so a placeholder is never coloured by level even if a
                // caller passes one.
                value == "—" -> MaterialTheme.colorScheme.onBackground.copy(alpha = dim)
                level == 2 -> OBD_RED
                level == 1 -> OBD_AMBER
                else -> MaterialTheme.colorScheme.onBackground
            },
            fontSize = 40.sp,
            fontWeight = FontWeight.Bold
        )
        Text(unit, color = MaterialTheme.colorScheme.secondary.copy(alpha = dim), fontSize = 12.sp)
    }
}

/**
 * Values of 110 or more give 2, 100 to 109 give 1, and anything lower gives 0. With warnVisual off
 * or no reading, the result is always 0.
 */
fun coolantLevel(coolantC: Int?, warnVisual: Boolean): Int =
    if (!warnVisual || coolantC == null) 0 else when { coolantC >= 110 -> 2; coolantC >= 100 -> 1; else -> 0 }

/**
 * Below 11.5 V gives 2, and 11.5 V up to just under 12.0 V gives 1, so 11.8 V turns amber. A null
 * voltage or warnVisual off gives 0.
 */
fun voltageLevel(voltage: Float?, warnVisual: Boolean): Int =
    if (!warnVisual || voltage == null) 0 else when { voltage < 11.5f -> 2; voltage < 12.0f -> 1; else -> 0 }

/** Frei platzierbare OBD-Kachel: Wert aus [value] (null = „—“), Warnstufe aus [level]. */
class ObdTileWidget(
    override val id: String,
    override val titleDe: String,
    private val unit: String,
    private val value: (ObdData) -> String?,
    private val level: (ObdData) -> Int = { 0 },
) : DashWidget {
    // This overload ignores drive and always draws the placeholder at level 0.
    @Composable
    override fun Render(drive: de.obvevan.driverhud.location.DriveState) = ObdValue(titleDe, "—", unit)

    @Composable
    override fun Render(data: DashData) {
        val v = value(data.obd)
        // level is only called when a value exists, so a missing reading is never coloured.
        ObdValue(titleDe, v ?: "—", unit, if (v == null) 0 else level(data.obd))
    }
}
