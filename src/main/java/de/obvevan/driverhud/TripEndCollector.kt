package de.obvevan.driverhud

import androidx.compose.runtime.MutableState
import de.obvevan.driverhud.dashboard.Badges
import de.obvevan.driverhud.location.TripScoreResult
import kotlinx.coroutines.flow.FlowCollector

/** Puts each finished trip into the trip-end states; the result is set last, as it opens the card. */
class TripEndCollector(
    private val streak: MutableState<Int>,
    private val best: MutableState<Boolean>,
    private val badges: MutableState<List<Badges.Badge>>,
    private val result: MutableState<TripScoreResult?>,
) : FlowCollector<DriveHub.TripEnd> {
    override suspend fun emit(value: DriveHub.TripEnd) {
        streak.value = value.calmStreak
        best.value = value.isNewBest
        badges.value = value.newBadges
        result.value = value.result
    }
}
