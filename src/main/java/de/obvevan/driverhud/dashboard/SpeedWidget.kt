/*
 * Renders a speed tile that tints its background amber or red when the speed exceeds the speed
 * limit by a tolerance, with a source label and a coloured dot in the top-right corner. Both
 * DashWidget Render overrides call the three-argument Render: the DriveState one always enables
 * warnings, and the DashData one takes the flag and tolerance from the data. Each composition
 * computes a target warning level. A remembered shown level follows that target after 3 s when it
 * rises or changes, but drops to zero at once.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.DriveState
import kotlinx.coroutines.delay

/**
 * Tacho mit visueller Tempowarnung gegen das Tempolimit (Toleranz in Prozent).
 *   über Limit × (1 + Toleranz)          amber-Vollfeld
 *   über Limit × (1 + Toleranz + 5 %)    rot-Vollfeld
 *   Stabilität: eine Warnstufe erst nach 3 s gehalten anzeigen; Ende der Warnung sofort.
 * Buchstaben-Indikator = Herkunft Fahrzeug-OBD bzw. GPS-Qualität; farbiger Punkt = Quelle/GPS-Qualität.
 */
object SpeedWidget : DashWidget {
    override val id = "speed"
    override val titleDe = "Tacho"

    @Composable
    override fun Render(drive: DriveState) = Render(drive, true)

    @Composable
    override fun Render(data: DashData) = Render(data.drive, data.tempoWarn, data.tempoTolerancePct)

    @Composable
    fun Render(state: DriveState, warnEnabled: Boolean, tolerancePct: Int = 5) {
        val limit = state.speedLimitKmh
        // Plausibilitätsfilter: nur Limits von 1–998 km/h gelten.
        val plausible = limit != null && limit in 1..998
        val active = warnEnabled && state.hasFix && plausible
        // With the default 5 % and a limit of 50, amber starts above 52.5 km/h and red above 55
        // km/h.
        val tUp = tolerancePct / 100.0 + 1.0            // Start Tacho-Warnung (default 1.05)
        val tDown = (tolerancePct + 5) / 100.0 + 1.0    // Schwelle für Rot (default 1.10)
        val target = when {
            !active -> 0
            // Red is tested first, so the higher level wins. The non-null assertion holds because
            // active requires plausible, which requires a non-null limit.
            state.speedKmh > limit!! * tDown -> 2
            state.speedKmh > limit * tUp -> 1
            else -> 0
        }
        // 0 means no warning, 1 amber, 2 red. It survives recomposition but starts at 0 each time
        // the widget enters composition.
        var shown by remember { mutableStateOf(0) }
        // A change of target cancels any pending delay, so a level only shows after it has held
        // unchanged for 3 s. A drop from 2 to 1 also waits, and red stays visible meanwhile.
        LaunchedEffect(target) {
            if (target == 0) shown = 0
            else if (target != shown) {
                delay(3000L)               // 3 s Haltezeit
                shown = target
            }
        }
        val warnBg = when (shown) {
            2 -> SPEED_RED
            1 -> SPEED_AMBER
            else -> Color.Transparent
        }
        // White text is used whenever a warning fill is visible.
        val onWarn = warnBg != Color.Transparent

        val acc = state.accuracyM
        // OBD speed is checked first, even without a GPS fix. Otherwise accuracy up to 12 m is
        // green with no label, up to 30 m is amber, and anything worse is red.
        val (dotColor, srcKey) = when {
            state.speedIsObd -> OBD_BLUE to "OBD"             // Buchstabe = Tacho-Herkunft
            state.hasFix && acc != null && acc <= 12f -> GPS_GREEN to ""
            state.hasFix && acc != null && acc <= 30f -> GPS_AMBER to "GPS mittel"
            state.hasFix && acc != null -> SPEED_RED to "GPS schwach"
            else -> SPEED_RED to "kein GPS"
        }

        Box(
            Modifier.fillMaxSize()
                .background(warnBg, MaterialTheme.shapes.large),
            contentAlignment = Alignment.Center,
        ) {
            WidgetFrame {
                Text(
                    if (state.hasFix || state.speedIsObd) "${state.speedKmh}" else "--",
                    color = if (onWarn) Color.White else MaterialTheme.colorScheme.onBackground,
                    fontSize = 96.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "km/h",
                    color = if (onWarn) Color.White else MaterialTheme.colorScheme.secondary,
                    fontSize = 20.sp,
                )
            }
            Row(
                Modifier.align(Alignment.TopEnd).padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the green GPS case has an empty key, so good GPS shows just the dot.
                if (srcKey.isNotEmpty())
                    Text(
                        srcKey, color = if (onWarn) Color.White else dotColor,
                        fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    )
                Box(Modifier.size(10.dp).background(dotColor, CircleShape))
            }
        }
    }
}
