/*
 * Shows engine speed as a large number with a unit label, turning red from 5000 upward. Both
 * DashWidget overloads funnel into Render(rpm): the DriveState one always passes null, and the
 * DashData one passes data.rpm.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.DriveState

object RpmWidget : DashWidget {
    override val id = "rpm"
    override val titleDe = "Drehzahl"

    override @androidx.compose.runtime.Composable
    fun Render(drive: DriveState) { Render(null) }

    override @androidx.compose.runtime.Composable
    fun Render(data: DashData) { Render(data.rpm) }

    @androidx.compose.runtime.Composable
    fun Render(rpm: Int?) {
        WidgetFrame {
            // null prints "—" and counts as 0 for the colour, so it never turns red; for example
            // 4999 stays onBackground, while 5000 becomes SPEED_RED.
            Text(rpm?.toString() ?: "—", color = if ((rpm ?: 0) >= 5000) SPEED_RED else MaterialTheme.colorScheme.onBackground,
                fontSize = 48.sp, fontWeight = FontWeight.Bold)
            Text("1/min", color = MaterialTheme.colorScheme.secondary, fontSize = 16.sp)
        }
    }
}
