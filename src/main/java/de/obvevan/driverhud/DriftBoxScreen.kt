/*
 * Renders a full-screen driving dashboard from values passed in by the caller, with three cards
 * for lap timing, drift score and a records line. It holds no state of its own: lap and drift
 * states, GPS fix status and the records text all arrive as parameters, and every button forwards
 * to a callback. Shared helpers give each card its style, and stat columns grey out placeholder
 * dashes. Formatters turn millisecond values into lap times and signed deltas.
 */
package de.obvevan.driverhud

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.DriftMeter
import de.obvevan.driverhud.location.LapTimer

/** Cockpit color language: green = faster/good, red = slower/bad. */
private val Faster = Color(0xFF21C268)
private val Slower = Color(0xFFE5484D)

/**
 * The screen shows whatever it is given, so it updates only when the caller recomposes it with new
 * states.
 */
@Composable
fun DriftBoxScreen(
    lap: LapTimer.State, drift: DriftMeter.State, hasFix: Boolean, recordsLine: String,
    onSetStartFinish: () -> Unit,
    onResetLaps: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Insets padding comes before scrolling so the content stays clear of the system bars.
        // Scrolling keeps all three cards reachable on short or landscape screens.
        Column(
            Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.CenterVertically,
            ) {
                Text(
                    "🏁 DriftBox", color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 22.sp, fontWeight = FontWeight.Bold,
                )
                Button(onClick = onClose) { Text("Schließen") }
            }

            // ---------- Trackday / Lap-Timing ----------
            Card({
                Text(
                    "Trackday · Lap Timer", color = MaterialTheme.colorScheme.primary,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                    StatCol("Zeit", fmtLap(lap.currentLapMs))
                    // A negative lap count shows a dash, which StatCol then dims.
                    StatCol("Runde", if (lap.lapCount >= 0) "${lap.lapCount}" else "–")
                    // A null predictive delta becomes a dash rather than a number.
                    StatCol(
                        "Δ Best",
                        lap.predictiveDeltaMs?.let { fmtDelta(it) } ?: "–",
                    )
                }
                Text(
                    when {
                        // The branches are checked in order, so an unarmed gate shows the setup
                        // hint even when best or last times still exist.
                        !lap.armed -> "Stehend mittig am Start/Ziel tippen, um zu setzen"
                        // Best and last both unset means no lap has been completed yet. Without
                        // this branch the line would read "0.0" for both times.
                        lap.bestLapMs == null && lap.lastLapMs == null -> "Gate aktiv – Rolling Start: einfach über die Linie fahren"
                        else -> "Bestzeit ${fmtLap(lap.bestLapMs ?: 0L)} · letzte ${fmtLap(lap.lastLapMs ?: 0L)}"
                    },
                    color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp,
                )
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp)) {
                    // weight(1f) lets this button fill the width that the Reset button leaves
                    // over.
                    Button({ onSetStartFinish() }, modifier = Modifier.weight(1f)) {
                        Text(if (lap.armed) "Start/Ziel neu setzen" else "📍 Start/Ziel setzen")
                    }
                    Button(onResetLaps) { Text("Reset") }
                }
            })

            // ---------- Drift-Score ----------
            Card({
                Text(
                    "Drift-Score", color = MaterialTheme.colorScheme.primary,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                // Werte ausgeblendet, bis das GPS einen Fix hat.
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                    // Without a fix, all three columns show dashes, so slip, peak and score are
                    // never shown from fix-less data.
                    if (hasFix) {
                        StatCol(
                            "Aktuell",
                            "%.0f°".format(drift.slipDeg),
                        )
                        StatCol("Max", "%.0f°".format(drift.peakDeg))
                        StatCol("Score", "${drift.score}")
                    } else {
                        StatCol("Aktuell", "–")
                        StatCol("Max", "–")
                        StatCol("Score", "–")
                    }
                }
                // The branch order gives the missing fix priority over an active drift, and an
                // active drift priority over the attempt count. "%.0f" rounds the last peak, so
                // 34.6 shows as "35°".
                Text(
                    when {
                        !hasFix -> "GPS-Fix abwarten… Drift-Werte erscheinen erst mit sauberem Fix"
                        drift.drifting -> "Driftet …"
                        drift.attempts == 0 -> "Gas + ordentlich Winkel → Drift-Zähler geht los"
                        else -> "Letzter Drift: %.0f° · Versuche: ${drift.attempts}".format(drift.lastPeakDeg)
                    },
                    color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp,
                )
            })

            // ---------- Bestleistungen ----------
            Card({
                Text(
                    "Bestleistungen", color = MaterialTheme.colorScheme.primary,
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                )
                Text(recordsLine, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
            })
        }
    }
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        content()
    }
}

@Composable
private fun StatCol(label: String, value: String) {
    // Only an exact match with the en dash counts as "no data". Both the value and its label then
    // drop to 32 % alpha.
    val dim = value == "–"                      // noch keine echten Daten: abdunkeln
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            value,
            color = MaterialTheme.colorScheme.onSurface
                .copy(alpha = if (dim) 0.32f else 1f),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            label,
            color = MaterialTheme.colorScheme.secondary
                .copy(alpha = if (dim) 0.32f else 1f),
            fontSize = 11.sp,
        )
    }
}

/**
 * The time is truncated to tenths, not rounded. For example, 83456 ms gives tenths 834, m = 1, s =
 * 83 % 60 = 23 and d = 4, so the result is "1:23.4". 9899 ms gives tenths 98, so the result is
 * "9.8" with no minute part. Zero or negative input returns "0.0".
 */
private fun fmtLap(ms: Long): String {
    if (ms <= 0) return "0.0"
    val tenths = ms / 100
    val m = (tenths / 600).toInt()
    val s = ((tenths / 10) % 60).toInt()
    val d = (tenths % 10).toInt()
    return if (m > 0) String.format("%d:%02d.%d", m, s, d) else String.format("%d.%d", s, d)
}

/**
 * Always shows a sign and one decimal. For example, -1234 ms gives "-1.2 s", 500 ms gives "+0.5 s"
 * and 0 gives "+0.0 s". String.format uses the device's default locale, so the decimal mark may be
 * a comma.
 */
private fun fmtDelta(ms: Long): String = String.format("%+.1f s", ms / 1000.0)
