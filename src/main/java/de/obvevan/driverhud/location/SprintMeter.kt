package de.obvevan.driverhud.location

import kotlin.ranges.coerceAtMost

/**
 * GPS-Sprint/Beschleunigungs-Rechner: 0-50 / 0-100 / 0-200 km/h und
 * stehender Start ueber 402 m (1/4 Meile) samt Endgeschwindigkeit.
 *
 * Die Zeiten werden beim Erreichen der Schwellen abgelesen; die Strecke wird
 * trapezfoermig aus den Samples integriert (Zeitschritt hoechstens 2 s).
 */
class SprintMeter {
    data class Result(
        val t50: Long? = null,
        val t100: Long? = null,
        val t200: Long? = null,
        val quarterMs: Long? = null,
        val quarterSpeedKmh: Int? = null,
        val running: Boolean = false,
        val distM: Double = 0.0,
        val elapsedMs: Long = 0,
    )

    private var launching = false
    private var startMs = 0L
    private var prevMs = 0L
    private var prevKmh = 0
    private var dist = 0.0
    private val times = HashMap<Int, Long>()
    private var qmMs = 0L
    private var qmSpeed = 0

    /** Stillstand <= 2 km/h, sobald Tempo > 2 km/h: Lauf startet. */
    fun update(speedKmh: Int, nowMs: Long): Result {
        // The first sample has no interval; gaps are capped at 2 s so a dropped fix cannot inflate
        // the distance.
        val dtS = if (prevMs > 0) ((nowMs - prevMs) / 1000.0).coerceAtMost(2.0) else 0.0
        // A run starts only on the step from at most 2 km/h to above it, not while already moving.
        if (!launching && prevKmh <= 2 && speedKmh > 2) {
            launching = true; startMs = nowMs; dist = 0.0
            times.clear(); qmMs = 0; qmSpeed = 0
        }
        if (launching) {
            // Trapezoid in m/s: 36 and 54 km/h over 1 s give 45 / 3.6 = 12.5 m.
            dist += (prevKmh + speedKmh) / 2.0 / 3.6 * dtS
            for (t in intArrayOf(50, 100, 200)) {
                // Each threshold is recorded once per run and stays readable after the run ends
                // until the next launch clears it.
                if (speedKmh >= t && times[t] == null) times[t] = nowMs - startMs
            }
            // qmMs 0 means not reached; Result turns it into null.
            if (qmMs == 0L && dist >= 402.0) { qmMs = nowMs - startMs; qmSpeed = speedKmh }
            // Erneuter Stillstand beendet den Lauf.
            if (speedKmh <= 2) launching = false
        }
        prevKmh = speedKmh; prevMs = nowMs
        return Result(
            times[50], times[100], times[200],
            quarterMs = if (qmMs > 0) qmMs else null,
            quarterSpeedKmh = if (qmMs > 0) qmSpeed else null,
            running = launching, distM = dist,
            elapsedMs = if (launching) nowMs - startMs else 0L,
        )
    }
}
