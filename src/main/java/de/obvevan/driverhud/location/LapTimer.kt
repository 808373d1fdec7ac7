/*
 * Times laps against a start/finish gate and keeps the best lap, and setStartFinish must run
 * before update returns anything but a default State. Each update turns the fix into metres around
 * the gate and checks whether the gate was crossed forwards. While a lap runs it adds up distance
 * and logs (distance, elapsed ms) samples. A completed lap that beats the best one copies its
 * samples into bestTable, which predictiveDelta then interpolates for later laps.
 */
package de.obvevan.driverhud.location

/**
 * Rundenzeit + Bestzeit gegen Start/Ziel-Linie. Die Linie ist ein `halfWidthM`
 * breites Tor quer zur Fahrtrichtung (Heading des Aktivierungszeitpunkts).
 *
 * Delta ist PRÄDIKTIV: die bisherige Runde wird gegen die Position auf der
 * Bestrunde verglichen (Distanz-indiziert) → wirkt, bevor die Linie erreicht ist.
 */
class LapTimer(private val halfWidthM: Double = 18.0) {

    data class State(
        val armed: Boolean = false,
        val running: Boolean = false,
        val lapCount: Int = 0,
        val currentLapMs: Long = 0L,
        val lastLapMs: Long? = null,
        val bestLapMs: Long? = null,
        val lastWasBest: Boolean = false,
        /** predictive offset to best lap: > 0 slower, < 0 faster; null ohne Bestzeit */
        val predictiveDeltaMs: Long? = null,
        /** Drittel der Bestrunden-Distanz, in dem die aktuelle Position liegt: 1..3, 0 = keine Bestrunde */
        val sector: Int = 0,
    )

    /**
     * Metres per degree of latitude, used as a constant for a flat local projection around the
     * gate.
     */
    private val mPerLat = 111_320.0
    private var gateSet = false
    private var gLat = 0.0
    private var gLon = 0.0
    private var gSin = 0.0
    private var gCos = 1.0
    /**
     * Signed along-track offset of the previous fix; null means no previous fix since arming, so
     * no crossing can be detected yet.
     */
    private var prevAlong: Double? = null
    private var prevLat = 0.0
    private var prevLon = 0.0
    private var lapStartMs = 0L
    private var curDist = 0.0
    private var lapCount = 0
    private var lastLapMs: Long? = null
    private var bestLapMs: Long? = null
    private var lastWasBest = false
    /** Laufende Runde: Distanz (m) → Zeit seit Rundenstart */
    private val curTable = ArrayList<DoubleArray>(512)
    private var bestTable: List<DoubleArray> = emptyList()
    private var bestTotalDist = 0.0

    val isArmed: Boolean get() = gateSet

    /**
     * Rearms the gate and wipes all lap history, including the best lap.
     */
    fun setStartFinish(lat: Double, lon: Double, headingDeg: Double) {
        gLat = lat; gLon = lon
        val h = Math.toRadians(headingDeg)
        gSin = Math.sin(h); gCos = Math.cos(h)
        gateSet = true
        prevAlong = null; prevLat = 0.0; prevLon = 0.0
        lapStartMs = 0L; lapCount = 0; lastLapMs = null; bestLapMs = null; lastWasBest = false
        curDist = 0.0; curTable.clear(); bestTable = emptyList(); bestTotalDist = 0.0
    }

    fun clear() {
        gateSet = false; prevAlong = null; lapCount = 0
        lastLapMs = null; bestLapMs = null; lastWasBest = false
        curDist = 0.0; curTable.clear(); bestTable = emptyList(); bestTotalDist = 0.0
    }

    fun update(lat: Double, lon: Double, nowMs: Long): State {
        if (!gateSet) return State()

        val latRad = Math.toRadians(gLat)
        // A degree of longitude shrinks with the cosine of the gate's latitude.
        val mPerLon = mPerLat * Math.cos(latRad)
        val eastM = (lon - gLon) * mPerLon
        val northM = (lat - gLat) * mPerLat
        // With heading 0 (north), gSin=0 and gCos=1, so a point 10 m north and 5 m east gives
        // along=10 and across=5.
        val along = eastM * gSin + northM * gCos
        val across = eastM * gCos - northM * gSin

        val running = lapStartMs > 0L
        // prevLat 0.0 serves as the no-previous-fix marker, so the first fix of a lap adds no
        // distance.
        if (running && prevLat != 0.0) {
            curDist += Geo.distanceM(prevLat, prevLon, lat, lon)
            curTable.add(doubleArrayOf(curDist, (nowMs - lapStartMs).toDouble()))
        }

        val prev = prevAlong
        // A crossing needs the previous fix behind the gate, this one on or past it, and a lateral
        // offset within halfWidthM; driving through backwards does not count.
        if (prev != null && prev < 0.0 && along >= 0.0 && kotlin.math.abs(across) <= halfWidthM) {
            // The first crossing only starts timing and is not counted as a lap.
            if (running) {
                val dur = nowMs - lapStartMs
                lastLapMs = dur
                lastWasBest = bestLapMs == null || dur < bestLapMs!!
                if (lastWasBest) {
                    bestLapMs = dur
                    bestTable = curTable.toList()
                    bestTotalDist = curDist
                }
                lapCount += 1
            }
            lapStartMs = nowMs
            curDist = 0.0
            curTable.clear()
        }

        prevAlong = along; prevLat = lat; prevLon = lon

        val cur = if (lapStartMs > 0L) nowMs - lapStartMs else 0L
        val predictive = predictiveDelta(curDist, cur)
        // With bestTotalDist 3000 and curDist 1500, 1500/1000 gives 1, so sector 2; past 3000 m
        // the index is capped, so it stays 3.
        val sector = if (bestTotalDist > 0.0) {
            (1 + (curDist / (bestTotalDist / 3.0)).toInt().coerceIn(0, 2))
        } else 0

        return State(
            armed = true,
            running = lapStartMs > 0L,
            lapCount = lapCount,
            currentLapMs = cur,
            lastLapMs = lastLapMs,
            bestLapMs = bestLapMs,
            lastWasBest = lastWasBest,
            predictiveDeltaMs = predictive,
            sector = sector,
        )
    }

    /** Δ = bisherige Zeit minus Zeit bei gleicher Distanz auf der Bestrunde (ms). */
    private fun predictiveDelta(dist: Double, curMs: Long): Long? {
        val t = bestTable
        if (t.size < 2) return null
        val refMs: Double = when {
            // Distances outside the table are clamped to its first or last time.
            dist <= t.first()[0] -> t.first()[1]
            dist >= t.last()[0] -> t.last()[1]
            else -> {
                // linear interpolation via binary search
                var lo = 0; var hi = t.size - 1
                // Loop keeps t[lo][0] <= dist < t[hi][0] until the two are neighbours.
                while (lo + 1 < hi) {
                    val mid = (lo + hi) / 2
                    if (t[mid][0] <= dist) lo = mid else hi = mid
                }
                val d0 = t[lo][0]; val t0 = t[lo][1]
                val d1 = t[hi][0]; val t1 = t[hi][1]
                // Example: samples (100 m, 10000 ms) and (200 m, 19000 ms) at 150 m give f=0.5 and
                // ref 14500, so 15000 ms elapsed yields +500 (slower).
                val f = if (d1 > d0) (dist - d0) / (d1 - d0) else 0.0
                t0 + f * (t1 - t0)
            }
        }
        return curMs - refMs.toLong()
    }
}
