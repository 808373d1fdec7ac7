package de.obvevan.driverhud.location

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Fahrscore — bewertet den Fahrstil:
 *  - harte Bremsungen (≥ 0,35 g) und harte Beschleunigungen (≥ 0,30 g) aus dem
 *    Längs-g, jeweils mit Hysterese,
 *  - Zeitanteil über dem Tempolimit +10 %.
 */
class TripScoreMeter {
    var hardBrakes: Int = 0; private set
    var hardAccels: Int = 0; private set
    var overspeedMs: Long = 0; private set
    var movingMs: Long = 0; private set     // Fahr-Zeit ≥ 3 km/h — Nenner des Overspeed-Anteils

    private var inBrake = false
    private var inAccel = false

    fun update(speedKmh: Int, limitKmh: Int?, lonG: Float, dtMs: Long) {
        // Negative gaps count as 0, and gaps over 2 s count as 2 s.
        val dt = dtMs.coerceIn(0L, 2000L)           // harte Decke gegen Pausen-Brocken
        if (speedKmh >= 3) movingMs += dt
        // Bremsung = negatives Längs-g, ab 10 km/h.
        if (!inBrake && -lonG >= BRAKE && speedKmh >= MIN_EVENT_KMH) { inBrake = true; hardBrakes++ }
        // Hysteresis: a brake ends only below 0.21 g and an acceleration below 0.18 g, so one
        // event is counted once.
        if (inBrake && -lonG < BRAKE * RELEASE) inBrake = false
        if (!inAccel && lonG >= ACCEL && speedKmh >= 3) { inAccel = true; hardAccels++ }
        if (inAccel && lonG < ACCEL * RELEASE) inAccel = false
        // Überschreitungs-Toleranz +10 % — nur mit bekanntem Limit bewertbar.
        if (limitKmh != null && limitKmh in 1..998 && speedKmh > limitKmh * OVERSHOOT) {
            overspeedMs += dt
        }
    }

    /** Bewertbar ab 0,5 km UND einer Fahrminute. */
    fun scorable(distanceKm: Double): Boolean = distanceKm >= 0.5 && movingMs >= 60_000

    fun result(distanceKm: Double): TripScoreResult {
        val km = distanceKm.coerceAtLeast(0.1)
        // 60 points per event per km, capped at 55: 2 events over 5 km cost 24. The 0.1 km floor
        // keeps short trips from dividing by zero.
        val fehler = min(55.0, (hardBrakes + hardAccels) * 10.0 / km * 6.0)
        val overshootPct = if (movingMs > 0) overspeedMs * 100.0 / movingMs else 0.0
        // 10 % of moving time over the limit costs 15, capped at 45. Together with the 24 above,
        // the score is 61.
        val tempo = min(45.0, overshootPct * 1.5)
        val score = (100 - fehler - tempo).coerceIn(0.0, 100.0).roundToInt()
        return TripScoreResult(score, hardBrakes, hardAccels, overshootPct.roundToInt(),
            distanceKm, movingMs / 1000)
    }

    fun reset() {
        hardBrakes = 0; hardAccels = 0; overspeedMs = 0; movingMs = 0
        inBrake = false; inAccel = false
    }

    /** Zählerstände wieder einspielen (Hysterese startet neu). */
    fun restore(hardBrakes: Int, hardAccels: Int, overspeedMs: Long, movingMs: Long) {
        // Negative stored values become 0.
        this.hardBrakes = hardBrakes.coerceAtLeast(0)
        this.hardAccels = hardAccels.coerceAtLeast(0)
        this.overspeedMs = overspeedMs.coerceAtLeast(0)
        this.movingMs = movingMs.coerceAtLeast(0)
        inBrake = false; inAccel = false
    }

    companion object {
        private const val BRAKE = 0.35f
        private const val ACCEL = 0.30f
        private const val RELEASE = 0.6f
        private const val MIN_EVENT_KMH = 10
        private const val OVERSHOOT = 1.1f
    }
}
