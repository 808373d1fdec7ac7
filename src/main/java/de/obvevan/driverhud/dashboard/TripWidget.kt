/*
 * Shows the trip distance large with one decimal, with the maximum and average speed beneath it.
 * Both DashWidget render entry points lead into the three-value Render, and the DriveState one has
 * no trip data, so it passes zeros.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.DriveState

object TripWidget : DashWidget {
    override val id = "trip"
    override val titleDe = "Tages-km"

    @Composable
    override fun Render(drive: DriveState) {
        // Ohne DashData keine Fahrtdaten.
        Render(0.0, 0, 0)
    }

    @Composable
    override fun Render(data: DashData) {
        Render(data.tripKm, data.maxKmh, data.avgKmh)
    }

    @Composable
    fun Render(km: Double, max: Int, avg: Int) {
        WidgetFrame {
            // The format uses the default locale, so 12.34 km shows as "12.3" or "12,3".
            Text("%.1f".format(km), color = MaterialTheme.colorScheme.onBackground, fontSize = 44.sp, fontWeight = FontWeight.Bold)
            Text("km · max $max · Ø $avg", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
        }
    }
}
