/*
 * Draws the speed limit from DriveState as a round sign inside a padded, centred Box. At 999 or
 * above it shows DerestrictionSign instead of a number. Otherwise it shows a white disc with the
 * limit, or a dash when no limit is known. The over-limit check only picks the ring width.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.DriveState

/**
 * Tempolimit als rundes Verkehrszeichen (weißer Grund, roter Ring).
 * Bei Überschreitung wird der Ring breiter.
 */
object SpeedLimitSign : DashWidget {
    override val id = "limitsign"
    override val titleDe = "Tempolimit"

    @Composable
    override fun Render(drive: DriveState) {
        val limit = drive.speedLimitKmh
        Box(Modifier.fillMaxSize().padding(6.dp), contentAlignment = Alignment.Center) {
            // Values of 999 and up mean no limit; a null limit falls through to the else branch.
            if (limit != null && limit >= 999) {
                // Unbeschränkt: Aufhebungsschild statt Zahl
                DerestrictionSign(Modifier.fillMaxHeight(0.86f).aspectRatio(1f))
            } else {
                // Over means more than 3 km/h above a limit from 1 to 998: with limit 50, speed 53
                // keeps the 7 dp ring and 54 switches to 9 dp. Null limits and limits of 0 or less
                // never count as over.
                val over = limit != null && limit in 1..998 && drive.speedKmh > limit + 3
                // The disc fills 86% of the height and is kept square, so CircleShape draws a true
                // circle rather than an oval.
                Box(
                    Modifier
                        .fillMaxHeight(0.86f)
                        .aspectRatio(1f)
                        .background(Color.White, CircleShape)
                        .border(if (over) 9.dp else 7.dp, SIGN_RED, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows an em dash when the limit is null.
                    Text(
                        limit?.toString() ?: "—",
                        color = Color.Black,
                        fontSize = 46.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}
