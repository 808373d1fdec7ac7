/*
 * Plain text tile in WidgetFrame showing the limit as a number, ∞ at 999 or above, or a dash when
 * unknown. The number turns to the theme error colour while over the limit.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.DriveState

/** Aktuelles Tempolimit (kann fehlen). */
object SpeedLimitWidget : DashWidget {
    override val id = "speedlimit"
    override val titleDe = "Tempolimit"

    @Composable
    override fun Render(drive: DriveState) {
        val limit = drive.speedLimitKmh
        // Same rule as SpeedLimitSign: over means more than 3 km/h above a limit from 1 to 998, so
        // unknown or ∞ limits never turn red.
        val over = limit != null && limit in 1..998 && drive.speedKmh > limit + 3
        WidgetFrame {
            Text(
                limit?.let { if (it >= 999) "∞" else it.toString() } ?: "—",
                color = if (over) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onBackground,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold,
            )
            Text("Limit", color = MaterialTheme.colorScheme.secondary, fontSize = 16.sp)
        }
    }
}
