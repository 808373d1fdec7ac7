package de.obvevan.driverhud

import androidx.compose.runtime.ProduceStateScope
import de.obvevan.driverhud.location.HazardIndex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the bundled roundabout CSV off the main thread, then publishes
 * it. The published value is null if the asset can't be opened or parsed.
 */
suspend fun ProduceStateScope<HazardIndex?>.loadRoundaboutIndex(activity: MainActivity) {
    value = withContext(Dispatchers.IO) {
        runCatching {
            // use closes the asset stream even when parse throws; runCatching then turns any
            // failure into a null value.
            activity.assets.open("roundabouts_hessen.csv").use { HazardIndex.parse(it) }
        }.getOrNull()
    }
}
