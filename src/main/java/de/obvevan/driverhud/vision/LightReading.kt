/*
 * Holds one traffic-light classification, its confidence and per-colour scores, all defaulting to
 * 0.
 */
package de.obvevan.driverhud.vision

data class LightReading(
    val state: LightState,
    val confidence: Float,
    val redScore: Float = 0f,
    val yellowScore: Float = 0f,
    val greenScore: Float = 0f,
)
