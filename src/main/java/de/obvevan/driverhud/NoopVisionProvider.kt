/*
 * Satisfies the VisionProvider contract with constant values: each flow keeps its starting value
 * (a default TrafficLightsView, no sign, no distance), since no reference to the mutable flows is
 * kept for emitting.
 */
package de.obvevan.driverhud

import androidx.lifecycle.LifecycleOwner
import de.obvevan.driverhud.coreui.TrafficLightsView
import de.obvevan.driverhud.vision.SpeedSign
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Vision provider that detects nothing and needs no permissions. */
class NoopVisionProvider : VisionProvider {
    override val state: StateFlow<TrafficLightsView> = MutableStateFlow(TrafficLightsView())
    override val signState: StateFlow<SpeedSign?> = MutableStateFlow<SpeedSign?>(null)
    override val vehicleDistanceM: StateFlow<Float?> = MutableStateFlow<Float?>(null)
    override val avgLatencyMs = 0
    override val requiredPermissions = emptyList<String>()
    /**
     * bind ignores the owner and starts nothing.
     */
    override fun bind(owner: LifecycleOwner) { /* no-op */ }
    override fun close() { /* nothing to release */ }
}
