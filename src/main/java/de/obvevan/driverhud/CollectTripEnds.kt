package de.obvevan.driverhud

import androidx.compose.runtime.MutableState
import de.obvevan.driverhud.dashboard.Badges
import de.obvevan.driverhud.location.TripScoreResult

/**
 * Collects [DriveHub.tripEnds] into the trip-end states (streak, best,
 * badges, result). Never returns.
 */
suspend fun collectTripEnds(
    tripEndStreak: MutableState<Int>,
    tripEndBest: MutableState<Boolean>,
    tripEndBadges: MutableState<List<Badges.Badge>>,
    tripEndResult: MutableState<TripScoreResult?>,
) {
    DriveHub.tripEnds.collect(
        TripEndCollector(tripEndStreak, tripEndBest, tripEndBadges, tripEndResult),
    )
}
