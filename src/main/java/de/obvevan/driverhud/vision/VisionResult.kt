/*
 * Bundles the tracked stable state with the raw per-frame detection data.
 */
package de.obvevan.driverhud.vision

data class VisionResult(
    val stableState: LightState,
    val detectionCount: Int,
    val allStates: List<LightState>,
    val rawReading: LightReading?,
    val debug: String? = null,
)
