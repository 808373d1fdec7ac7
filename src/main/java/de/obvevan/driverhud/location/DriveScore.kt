package de.obvevan.driverhud.location

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Eco & Safety 0–100 aus Längs-/Quer-g: Eco aus harten Beschleunigungen
 * und Bremsungen, Safety aus Quer-g und Tempolimit-Überschreitung.
 * Alles nicht zertifiziert – nur als Fahrstil-Hinweis.
 */
class DriveScore {

    /** Scorebasiertes Kontinuum (kein Pass/Fail): 0–100, 100 = bestens. */
    var eco = 100f
        private set
    var safety = 100f
        private set

    val total: Int get() = ((eco + safety) / 2f).roundToInt()
    val ecoInt: Int get() = eco.roundToInt()
    val safetyInt: Int get() = safety.roundToInt()

    /**
     * @param lonG Längsbeschl. in g (+ beschleunigen / − bremsen), 0 = neutral
     * @param latG Quer-g (Kurve), 0 = gerade
     * @param dtMs Zeit seit letztem Update
     */
    fun update(speedKmh: Int, limitKmh: Int?, lonG: Float, latG: Float, dtMs: Long) {
        // Clamping dt to 0..1 s stops a long gap or a backwards clock from moving the score by
        // more than one second's worth.
        val dt = (dtMs / 1000f).coerceIn(0f, 1f)
        // 2.5/s bringt den Score in ~40s von 0 auf 100 zurück.
        val recover = RECOVER * dt
        eco = (eco + recover).coerceAtMost(100f)
        safety = (safety + recover).coerceAtMost(100f)

        // Eco: harte Beschl./Bremsungen senken den Score
        val overLon = (lonG - HARD_ACCEL).coerceAtLeast(0f) +
                (-lonG - HARD_BRAKE).coerceAtLeast(0f)
        // Only the part beyond the threshold counts. Braking at -0.55 g is 0.2 g over, costing
        // 0.2×25 = 5 points per second.
        eco -= overLon * ECO_K * dt

        // Safety: Quer-g über der komfortablen Grenze
        val overLat = (abs(latG) - HARD_CORNER).coerceAtLeast(0f)
        safety -= overLat * SAFE_K * dt

        // Tempolimit-Überschreitung um mehr als 10 %
        if (limitKmh != null && limitKmh in 1..998 && speedKmh > limitKmh * 1.1f) {
            // More than 10 % over the limit costs 6 points per second. At a limit of 50, that
            // starts above 55 km/h. Limits outside 1..998 are ignored.
            safety -= dt * SPEED_K
        }

        // Recovery is applied before penalties, and this clamp keeps both scores within 0..100.
        eco = eco.coerceIn(0f, 100f)
        safety = safety.coerceIn(0f, 100f)
    }

    companion object {
        const val HARD_ACCEL = 0.30f
        const val HARD_BRAKE = 0.35f
        const val HARD_CORNER = 0.40f
        private const val ECO_K = 25f
        private const val SAFE_K = 25f
        private const val SPEED_K = 6f
        private const val RECOVER = 2.5f
    }
}
