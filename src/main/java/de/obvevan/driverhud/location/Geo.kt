/*
 * Computes great-circle distance and initial bearing between degree coordinates on a sphere, and
 * maps a bearing to an eight-point compass label.
 */
package de.obvevan.driverhud.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object Geo {
    private const val EARTH_R = 6_371_000.0 // Meter

    /** Distanz in Metern zweier WGS84-Koordinaten (Haversine). */
    fun distanceM(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val dLa = Math.toRadians(la2 - la1)
        val dLo = Math.toRadians(lo2 - lo1)
        val a = sin(dLa / 2) * sin(dLa / 2) +
            cos(Math.toRadians(la1)) * cos(Math.toRadians(la2)) *
            sin(dLo / 2) * sin(dLo / 2)
        // Central angle times radius; for example, one degree of latitude gives about 111,195 m.
        return EARTH_R * 2 * atan2(sqrt(a), sqrt(1 - a))
    }

    /** Peilung (0° = Norden) von Punkt 1 nach Punkt 2. */
    fun bearingDeg(la1: Double, lo1: Double, la2: Double, lo2: Double): Double {
        val dLo = Math.toRadians(lo2 - lo1)
        val y = sin(dLo) * cos(Math.toRadians(la2))
        val x = cos(Math.toRadians(la1)) * sin(Math.toRadians(la2)) -
            sin(Math.toRadians(la1)) * cos(Math.toRadians(la2)) * cos(dLo)
        // atan2 yields -180..180; adding 360 and taking the remainder maps this to 0..360, so -90
        // becomes 270 (west).
        return (Math.toDegrees(atan2(y, x)) + 360) % 360
    }

    /** Richtungskürzel aus Grad. */
    fun cardinal8(deg: Double): String =
        listOf("N", "NO", "O", "SO", "S", "SW", "W", "NW")
            .let { it[((((deg % 360) + 360) % 360 + 22.5) / 45).toInt() % 8] }
}
