package de.obvevan.driverhud

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import de.obvevan.driverhud.coreui.TrafficLightState
import de.obvevan.driverhud.coreui.TrafficLightsView
import de.obvevan.driverhud.vision.LightState
import de.obvevan.driverhud.vision.SpeedSign
import kotlinx.coroutines.flow.StateFlow

/** Kamera-Erkennung für das HUD: Ampeln, Schilder, Abstand zum Vordermann, Dashcam. */
interface VisionProvider {
    val state: StateFlow<TrafficLightsView>
    val signState: StateFlow<SpeedSign?>
    val vehicleDistanceM: StateFlow<Float?>
    val avgLatencyMs: Int
    /** Berechtigungen, die vor [bind] erteilt sein müssen. */
    val requiredPermissions: List<String>
    fun bind(owner: LifecycleOwner)
    /** Speichert einen Dashcam-Clip; ohne Dashcam geschieht nichts. */
    fun triggerDashcam(reason: String) {}
    fun close()
}

object VisionProviders {
    /** Pro nutzt die Kamera-Erkennung, sonst erkennt die App nichts per Kamera. */
    fun create(context: Context, pro: Boolean): VisionProvider =
        if (pro) RealVisionProvider(context) else NoopVisionProvider()
}

/** Gleichnamiger Ampelzustand der Oberfläche. */
fun LightState.toCoreUi(): TrafficLightState = TrafficLightState.valueOf(name)
