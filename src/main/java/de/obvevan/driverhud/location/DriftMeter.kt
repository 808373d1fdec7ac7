/*
 * Tracks drifts across successive update calls. Each call computes the slip between vehicle
 * heading and GPS course. A drift starts once the slip magnitude reaches enterDeg, and score
 * accumulates while it lasts. It ends when the slip stays below exitDeg for exitHoldMs, and
 * endDrift then stores its peak, score, best and attempt count. nowMs must rise between calls, and
 * reset clears every field.
 */
package de.obvevan.driverhud.location

import kotlin.math.abs

/**
 * Drift-Erkennung aus GPS-Bewegungsrichtung vs. Fahrzeug-Heading.
 * Aktiv ab minSpeedKmh (Standard 15 km/h). Scoring:
 * Punkte = Geschwindigkeit (km/h) × Slip-Winkel (°) × Sekunden / 10.
 */
class DriftMeter(
    private val minSpeedKmh: Int = 15,
    private val enterDeg: Double = 10.0,
    private val exitDeg: Double = 6.0,
    private val exitHoldMs: Long = 600L,
) {
    /**
     * peakDeg and score are 0 outside a drift. lastPeakDeg, lastScore and bestScore keep the most
     * recently completed drifts.
     */
    data class State(
        val slipDeg: Double = 0.0,       // vorzeichenbehaftet (fuer Delta-Bar)
        val drifting: Boolean = false,
        val peakDeg: Double = 0.0,
        val score: Int = 0,
        val lastPeakDeg: Double = 0.0,
        val lastScore: Int = 0,
        val bestScore: Int = 0,
        /** Abgeschlossene Drifts seit dem letzten Reset. */
        val attempts: Int = 0,
    )

    private var drifting = false
    private var peak = 0.0
    private var scoreAcc = 0.0
    private var belowSinceMs = 0L
    private var prevMs = 0L
    private var lastPeak = 0.0
    private var lastScore = 0
    private var bestScore = 0
    private var attempts = 0

    /**
     * @param gpsCourseDeg Bewegungsrichtung (null wenn nicht verfuegbar)
     * @param vehicleHeadingDeg Fahrzeug-Heading (null wenn nicht verfuegbar)
     */
    fun update(speedKmh: Int, gpsCourseDeg: Double?, vehicleHeadingDeg: Double?, nowMs: Long): State {
        // prevMs of 0 means no earlier sample, so the first call after construction or reset adds
        // no score.
        val dtMs = if (prevMs > 0) (nowMs - prevMs) else 0L
        prevMs = nowMs

        // Below minSpeedKmh, or with either angle missing, slip is 0. That counts as below exitDeg
        // and can end a running drift after the hold time.
        val slip = if (speedKmh >= minSpeedKmh && gpsCourseDeg != null && vehicleHeadingDeg != null) {
            signedDiff(vehicleHeadingDeg, gpsCourseDeg)
        } else 0.0
        val mag = abs(slip)

        if (!drifting) {
            // The entry sample itself adds no score; accumulation starts on the next call.
            if (mag >= enterDeg) {
                drifting = true
                peak = mag
                scoreAcc = 0.0
                belowSinceMs = 0L
            }
        } else {
            if (mag > peak) peak = mag
            // Score uses the slip magnitude, so the direction does not matter. For example, 60
            // km/h at 20° for 100 ms gives 60·20·0.1/10 = 12 points.
            scoreAcc += (speedKmh * mag) * (dtMs / 1000.0) / 10.0
            if (mag < exitDeg) {
                // The hold timer starts at the first sample below exitDeg. Any sample at or above
                // exitDeg clears it, which gives hysteresis between 6° and 10° by default.
                if (belowSinceMs == 0L) belowSinceMs = nowMs
                if (nowMs - belowSinceMs >= exitHoldMs) endDrift()
            } else {
                belowSinceMs = 0L
            }
        }

        return State(
            slipDeg = slip,
            drifting = drifting,
            peakDeg = if (drifting) peak else 0.0,
            score = if (drifting) scoreAcc.toInt() else 0,
            lastPeakDeg = lastPeak,
            lastScore = lastScore,
            bestScore = bestScore,
            attempts = attempts,
        )
    }

    private fun endDrift() {
        lastPeak = peak
        // toInt truncates, so 12.9 accumulated points record as 12.
        lastScore = scoreAcc.toInt()
        if (lastScore > bestScore) bestScore = lastScore
        attempts++
        drifting = false
        peak = 0.0
        scoreAcc = 0.0
        belowSinceMs = 0L
    }

    fun reset() {
        drifting = false; peak = 0.0; scoreAcc = 0.0; belowSinceMs = 0L
        prevMs = 0L; lastPeak = 0.0; lastScore = 0; bestScore = 0; attempts = 0
    }

    companion object {
        /** Vorzeichenbehaftete Winkeldifferenz a-b in (-180, 180]. */
        fun signedDiff(a: Double, b: Double): Double {
            // For example, a=10 and b=350 gives (200 % 360) − 180 = 20.
            var d = (a - b + 540.0) % 360.0 - 180.0
            // A difference of exactly −180 is mapped to 180 to keep the range (−180, 180].
            if (d <= -180.0) d += 360.0
            return d
        }
    }
}
