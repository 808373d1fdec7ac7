@file:JvmName("SpeedSmootherKt")

package de.obvevan.driverhud.location

/**
 * Geschwindigkeit ANZEIGEN: m/s -> ganze km/h.
 * Berechnungen immer in m/s halten, erst fuer die Anzeige wandeln!
 */
fun Double.msToKmh(): Int = kotlin.math.round(this * 3.6).toInt().coerceAtLeast(0)
