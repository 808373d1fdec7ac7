package de.obvevan.driverhud.location

import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Zurückgelegte Strecke aus GPS-Fixes:
 * - Ein Sprung > [JUMP_M] versetzt den Positions-Anker, zählt aber NICHT.
 * - Gezählt wird nur ab [MIN_STEP_M] Abstand zum Anker und bei Tempo
 *   ≥ [MIN_SPEED_KMH] — im Stand tropft keine Strecke aus dem GPS-Rauschen.
 */
class TripDistanceMeter {
    private var anchorLat: Double? = null
    private var anchorLon: Double? = null

    /** Verarbeitet einen Fix; liefert die addierte Strecke in METERN (0 = kein Zählen). */
    fun onFix(latDeg: Double, lonDeg: Double, speedKmh: Int): Double {
        val ay = anchorLat
        val ax = anchorLon
        if (ay == null || ax == null) {
            anchorLat = latDeg; anchorLon = lonDeg; return 0.0
        }
        val dy = (latDeg - ay) * M_PER_DEG_LAT
        // Longitude degrees shrink with cos(latitude): at 50°, 0.0001° is about 7.2 m.
        val dx = (lonDeg - ax) * M_PER_DEG_LAT * cos(Math.toRadians(latDeg))
        val d = sqrt(dx * dx + dy * dy)
        // A jump is checked before speed, so it re-anchors even when standing.
        if (d > JUMP_M) { anchorLat = latDeg; anchorLon = lonDeg; return 0.0 }   // Sprung
        // The anchor is kept here, so small moves add up against it until one step counts.
        if (d < MIN_STEP_M || speedKmh < MIN_SPEED_KMH) return 0.0              // Rauschen / Stand
        anchorLat = latDeg; anchorLon = lonDeg
        return d
    }

    fun reset() { anchorLat = null; anchorLon = null }

    companion object {
        const val JUMP_M = 200.0          // Sprünge über diese Distanz ≠ gefahren
        const val MIN_STEP_M = 1.0        // GPS-Jitter-Filter zwischen zwei Fixes
        const val MIN_SPEED_KMH = 3       // darunter: Stand, nicht zählen
        private const val M_PER_DEG_LAT = 111_320.0
    }
}
