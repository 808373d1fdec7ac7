package de.obvevan.driverhud

import androidx.compose.runtime.ProduceStateScope

import de.obvevan.driverhud.location.HazardIndex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Liest den Crossing-Index aus assets im IO-Bereich ein (null bei Fehler).
suspend fun ProduceStateScope<HazardIndex?>.loadCrossingIndex(activity: MainActivity) {
    value = withContext(Dispatchers.IO) {
        // Any failure while opening or parsing yields null, and use closes the asset stream either
        // way.
        runCatching { activity.assets.open("crossings_hessen.csv").use { HazardIndex.parse(it) } }.getOrNull()
    }
}
