/*
 * Lists light phases; TrafficLightsView uses UNKNOWN as its default.
 */
package de.obvevan.driverhud.coreui

enum class TrafficLightState { RED, YELLOW, GREEN, RED_YELLOW, UNKNOWN }
