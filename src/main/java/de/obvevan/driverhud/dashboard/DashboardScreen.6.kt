package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.coreui.Fahrwise
import de.obvevan.driverhud.location.ObdDtc

private val HAZARD_AMBER = Fahrwise.WarnAmber
private val INCIDENT_RED = Fahrwise.WarnRed

/**
 * Eine gelesene Codegruppe: Überschrift mit Anzahl, je Code eine Zeile
 * mit Beschreibung darunter, danach etwas Abstand.
 */
@Composable
private fun DtcGroup(title: String, codes: List<String>, context: android.content.Context) {
    // An empty group draws nothing, with no heading and no spacing, so absent groups leave no gap.
    if (codes.isEmpty()) return

    Text(
        text = "$title (${codes.size}):",
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
    Spacer(modifier = Modifier.height(4.dp))

    for (c in codes) {
        // Das Schloss-Symbol markiert nicht löschbare Codes.
        val locked = if (ObdDtc.clearable(c)) "" else "  🔒"
        Text(
            text = "$c$locked",
            color = INCIDENT_RED,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // Beschreibung aus dem DTC-Lexikon, sonst aus der Kurzliste.
        val m = DtcLexicon.describe(context, c) ?: ObdDtc.describe(c)
        Text(
            text = m,
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 12.sp
        )
        Spacer(modifier = Modifier.height(6.dp))
    }
    Spacer(modifier = Modifier.height(4.dp))
}

/** Hängt die gelesenen Codes als CSV-Zeile an dtc_history.csv an. */
private fun saveDtc(ctx: android.content.Context, codes: List<String>): String {
    // Any exception while writing becomes the failure text, so the caller gets a message instead
    // of a crash.
    return try {
        val f = java.io.File(ctx.getExternalFilesDir(null), "dtc_history.csv")
        val ts = System.currentTimeMillis()
        // Each call appends one line of epoch milliseconds, a semicolon, then the codes joined by
        // commas, e.g. "<millis>;P0301,P0420". An empty list still writes a line, with nothing
        // after the semicolon.
        f.appendText("$ts;${codes.joinToString(",")}\n")
        "✓ Gespeichert (${codes.size}) in dtc_history.csv"
    } catch (_: Exception) {
        "Speichern fehlgeschlagen"
    }
}

/** Gefahrenstellen-Banner, sichtbar bis 500 m; ab 250 m in der Fehlerfarbe. */
@Composable
private fun HazardBanner(distanceM: Int?, modifier: Modifier = Modifier) {
    distanceM ?: return
    // Exactly 500 m is still shown. From 501 m on, nothing is drawn.
    if (distanceM > 500) return
    // Exactly 250 m still counts as near and gets the error colour. 251 to 500 m gets amber.
    val bg = if (distanceM <= 250) MaterialTheme.colorScheme.error else HAZARD_AMBER
    Box(
        modifier = modifier
            .padding(8.dp)
            .background(bg, RoundedCornerShape(12.dp))
            .padding(horizontal = 24.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = "⚠  Gefahrenstelle  ${distanceM} m",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * There is no visibility check here, so the caller decides when the banner is composed.
 */
@Composable
private fun WrongWayBanner(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .padding(16.dp)
            .background(Color(0xFFD32F2F), RoundedCornerShape(16.dp))
            .padding(horizontal = 28.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Centers the shorter second line under the wider heading.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "⚠  FALSCHE RICHTUNG",
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Fahren Sie evtl. gegen die Einbahnstraße?",
                color = Color.White,
                fontSize = 18.sp
            )
        }
    }
}
