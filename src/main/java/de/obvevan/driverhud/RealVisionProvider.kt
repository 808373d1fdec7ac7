/*
 * Adapts the camera-based VisionEngine to the VisionProvider interface. Sign and vehicle-distance
 * flows pass straight through from the engine. The engine's recognition results are converted into
 * a TrafficLightsView flow, which a private coroutine scope keeps collecting until close is
 * called.
 */
package de.obvevan.driverhud

import android.Manifest
import android.content.Context
import androidx.lifecycle.LifecycleOwner
import de.obvevan.driverhud.coreui.TrafficLightsView
import de.obvevan.driverhud.vision.SpeedSign
import de.obvevan.driverhud.vision.VisionEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/** Provider um [VisionEngine] (Kamera). */
class RealVisionProvider(context: Context) : VisionProvider {
    private val engine = VisionEngine(context)
    /**
     * SupervisorJob stops one failing child from cancelling the whole scope, and
     * Dispatchers.Default runs the state mapping off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Eagerly starts collecting at construction, so the value is an empty TrafficLightsView()
     * until the engine emits; each result's stable state and every entry of allStates go through
     * toCoreUi.
     */
    override val state: StateFlow<TrafficLightsView> =
        engine.state.map { r -> TrafficLightsView(r.stableState.toCoreUi(), r.allStates.map { it.toCoreUi() }) }
            .stateIn(scope, kotlinx.coroutines.flow.SharingStarted.Eagerly, TrafficLightsView())

    override val signState: StateFlow<SpeedSign?> = engine.signState
    override val vehicleDistanceM: StateFlow<Float?> = engine.vehicleState

    override val avgLatencyMs: Int get() = engine.averageLatencyMs.toInt()

    override fun bind(owner: LifecycleOwner) = engine.bind(owner)

    override fun triggerDashcam(reason: String) = engine.triggerDashcam(reason)

    override val requiredPermissions: List<String> = listOf(Manifest.permission.CAMERA)

    /**
     * The engine is closed first, then the scope is cancelled, which ends the eager collection;
     * state then keeps its last value.
     */
    override fun close() {
        engine.close()
        scope.cancel()
    }
}
