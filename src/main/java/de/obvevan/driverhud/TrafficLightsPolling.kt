/*
 * Once per second, copies the traffic-light view and vision latency into LiveVisionState until the
 * coroutine is cancelled.
 */
package de.obvevan.driverhud

import androidx.compose.runtime.State

import de.obvevan.driverhud.coreui.TrafficLightsView

import kotlinx.coroutines.delay

// Spiegelt die Ampeln sekündlich in den LiveVisionState.
suspend fun pollTrafficLights(
    lightsRef: State<TrafficLightsView>,
    activity: MainActivity,
) {
    // Delaying first means the first copy happens only after one second.
    while (true) { delay(1000)
        val v = lightsRef.value
        LiveVisionState.state = v.critical.name
        LiveVisionState.count = v.all.size
        LiveVisionState.latencyMs = activity.vision.avgLatencyMs
    }
}
