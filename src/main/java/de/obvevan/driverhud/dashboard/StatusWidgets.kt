package de.obvevan.driverhud.dashboard

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.DriveState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** GPS-Empfang: Genauigkeit (≤ 12 m gut, ≤ 30 m mittel) und genutzte Satelliten. */
object GpsStatusWidget : DashWidget {
    override val id = "gps"
    override val titleDe = "GPS"

    @Composable
    override fun Render(drive: DriveState) {
        val acc = drive.accuracyM
        val (color, label) = when {
            !drive.hasFix || acc == null -> SPEED_RED to "kein GPS"
            acc <= 12f -> GPS_GREEN to "gut"
            acc <= 30f -> GPS_AMBER to "mittel"
            else -> SPEED_RED to "schwach"
        }
        WidgetFrame {
            Text("GPS $label", color = color, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                (acc?.let { "± %.0f m · ".format(it) } ?: "") + "${drive.satellitesUsed} Sat.",
                color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp,
            )
        }
    }
}

/** Uhrzeit HH:mm, minütlich aktualisiert. */
object ClockWidget : DashWidget {
    override val id = "clock"
    override val titleDe = "Uhr"

    @Composable
    override fun Render(drive: DriveState) {
        var now by remember { mutableStateOf(System.currentTimeMillis()) }
        LaunchedEffect(Unit) {
            while (true) {
                // Wakes at the next full minute.
                delay(60_000L - now % 60_000L)
                now = System.currentTimeMillis()
            }
        }
        WidgetFrame {
            Text(
                SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(now)),
                color = MaterialTheme.colorScheme.onBackground, fontSize = 44.sp, fontWeight = FontWeight.Bold,
            )
        }
    }
}
