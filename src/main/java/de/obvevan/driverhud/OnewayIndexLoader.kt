package de.obvevan.driverhud

import androidx.compose.runtime.ProduceStateScope

import de.obvevan.driverhud.location.OnewayIndex

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Liest den Einbahn-Index aus assets im IO-Bereich ein (null bei Fehler).
suspend fun ProduceStateScope<OnewayIndex?>.loadOnewayIndex(activity: MainActivity) {
    value = withContext(Dispatchers.IO) {
        // A missing asset or a parse error sets the state to null, so readers must handle an
        // absent index.
        runCatching { activity.assets.open("oneway_hessen.csv").use { OnewayIndex.parse(it) } }.getOrNull()
    }
}
