/*
 * Reads the logbook trip count off the main thread, then publishes it and the parking-spot flag to
 * Compose state.
 */
package de.obvevan.driverhud

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Liest die Fahrtenbuch-Trip-Zahl im Hintergrund und setzt die UI-States.
suspend fun updateLogbookState(
    activity: MainActivity,
    logbookTrips: MutableState<Int>,
    hasCarSpot: MutableState<Boolean>,
) {
    val trips = withContext(Dispatchers.IO) { LogbookExport.tripCount(activity.applicationContext) }
    logbookTrips.value = trips
    // Unlike the count, this lookup runs on the caller's dispatcher.
    hasCarSpot.value = ParkStore.last(activity.applicationContext) != null
}
