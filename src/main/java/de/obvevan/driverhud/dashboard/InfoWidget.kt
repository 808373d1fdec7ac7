/*
 * Draws the dashboard's notice list in a Compose column, and all three Render overloads end in the
 * list version. The DriveState overload passes an empty list, while the DashData overload builds
 * notices through DriveNotices.build first. The list version picks between an all-clear view and
 * one colored row per notice.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.DriveState

/**
 * Driver-relevant info widget. The notices come from [DriveNotices];
 * this only renders them top-down (at most four, plus a count of the rest).
 */
object InfoWidget : DashWidget {
    override val id = "info"
    override val titleDe = "Hinweise"

    /**
     * Ignores the drive state and always passes an empty list, so this overload always shows the
     * all-clear view.
     */
    @Composable
    override fun Render(drive: DriveState) = Render(emptyList())

    @Composable
    override fun Render(data: DashData) = Render(DriveNotices.build(data))

    @Composable
    fun Render(notices: List<DriveNotices.Notice>) {
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            if (notices.isEmpty()) {
                Text("✓ Alles ruhig", color = INFO_OK, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold)
                Text("Keine aktuellen Warnungen", color = MaterialTheme.colorScheme.secondary,
                    fontSize = 11.sp)
                // Returning from the Column lambda skips the rows and the overflow line, so an
                // empty list shows only these two texts.
                return@Column
            }
            // take(4) also works on shorter lists; six notices give four rows here.
            val shown = notices.take(4)
            shown.forEach { n ->
                val color = when (n.level) {
                    DriveNotices.Level.CRITICAL -> INFO_CRIT
                    DriveNotices.Level.WARN -> INFO_WARN
                    // INFO uses the theme color, and only CRITICAL rows below are bold.
                    DriveNotices.Level.INFO -> MaterialTheme.colorScheme.onBackground
                }
                // One line with an ellipsis keeps each notice to a single row, so long texts
                // cannot push the others out.
                Text(
                    "${n.emoji} ${n.text}",
                    color = color,
                    fontSize = 13.sp,
                    fontWeight = if (n.level == DriveNotices.Level.CRITICAL) FontWeight.Bold
                    else FontWeight.Normal,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(vertical = 1.dp),
                )
            }
            // With six notices this reads "+2 weitere"; with four or fewer it is not drawn.
            if (notices.size > shown.size) Text(
                "+${notices.size - shown.size} weitere", color = MaterialTheme.colorScheme.secondary,
                fontSize = 11.sp,
            )
        }
    }
}
