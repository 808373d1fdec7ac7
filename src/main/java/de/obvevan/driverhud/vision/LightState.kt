/*
 * Possible light states. LightTracker treats UNKNOWN readings as misses, not as observations.
 */
package de.obvevan.driverhud.vision

enum class LightState { RED, YELLOW, GREEN, RED_YELLOW, UNKNOWN }
