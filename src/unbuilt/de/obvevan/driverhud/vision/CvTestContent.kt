/*
 * Shows a full-screen Compose surface holding cvTestPanel and starts cvTestLoop, handing it the
 * activity, the log file and a remembered tick state.
 */
package de.obvevan.driverhud.vision

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import java.io.File

internal class CvTestContent(
    private val activity: CvTestActivity,
    private val log: File,
) {
    @Composable
    fun Compose() {
        val tick = remember { mutableStateOf(0) }

        // Keyed on Unit, the effect starts the loop once when Compose first shows this content and
        // cancels it when the content leaves, not on each recomposition.
        LaunchedEffect(Unit) { cvTestLoop(activity, log, tick) }

        // Read the tick so the readout recomposes each sample.
        @Suppress("UNUSED_VARIABLE")
        val ignored = tick.value

        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            cvTestPanel(activity)
        }
    }
}
