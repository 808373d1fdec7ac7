/*
 * Holds the critical light state plus the full list; the defaults are UNKNOWN and empty.
 */
package de.obvevan.driverhud.coreui

data class TrafficLightsView(
    val critical: TrafficLightState = TrafficLightState.UNKNOWN,
    val all: List<TrafficLightState> = emptyList()
)
