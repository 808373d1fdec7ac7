/*
 * Immutable snapshot of motion values, all zero by default; heading stays null when unknown.
 */
package de.obvevan.driverhud.location

data class MotionState(
    val longitudinalG: Float = 0f,
    val lateralG: Float = 0f,        // Querbeschleunigung (Kurve)
    val totalG: Float = 0f,
    val pitchDeg: Float = 0f,
    val rollDeg: Float = 0f,
    val headingDeg: Float? = null,   // Kompasskurs, falls bekannt
)
