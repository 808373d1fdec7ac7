/*
 * Dashboard tile that shows eco and safety scores through ScoreTile, with one Render overload per
 * input type.
 */
package de.obvevan.driverhud.dashboard

import androidx.compose.runtime.Composable
import de.obvevan.driverhud.location.DriveState

/** Fahrer-Score-Kachel. */
object ScoreWidget : DashWidget {
    override val id = "score"
    override val titleDe = "Fahr-Score"

    @Composable
    override fun Render(data: DashData) = ScoreTile(data.ecoScore, data.safetyScore)

    /**
     * The DriveState overload ignores drive and always shows 100 for both scores.
     */
    @Composable
    override fun Render(drive: DriveState) = ScoreTile(100, 100)
}
