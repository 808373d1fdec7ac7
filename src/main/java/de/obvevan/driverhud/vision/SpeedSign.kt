/*
 * Result of recognize. limitKmh is null and both flags are false by default.
 */
package de.obvevan.driverhud.vision

data class SpeedSign(
    val limitKmh: Int? = null,
    val noPassing: Boolean = false,
    val noPassingEnd: Boolean = false,
    val confidence: Float = 0f,
)
