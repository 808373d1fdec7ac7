/*
 * Loads hazard points from "lat,lon" text lines into parallel coordinate arrays and groups their
 * indices into fixed-size degree cells, each keyed by a packed 64-bit cell id. A lookup turns the
 * query position into cell coordinates and scans only the cells that a square around the search
 * radius can touch. It measures each candidate with a flat metre approximation. When a heading is
 * given, points more than 25 m away must also lie inside a bearing corridor around it, and the
 * closest point that passes is returned.
 */
package de.obvevan.driverhud.location

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Compact in-memory hazard index: flat lat/lon arrays + a grid hash so the
 * nearest-ahead lookup is O(nearby buckets), not O(all points).
 * Pure JVM (no Android deps).
 */
class HazardIndex private constructor(
    private val lats: DoubleArray,
    private val lons: DoubleArray,
    private val buckets: HashMap<Long, IntArray>,
) {
    val size: Int get() = lats.size

    data class Hit(val distM: Int, val relBearingDeg: Double)

    fun nearestAheadM(
        latDeg: Double, lonDeg: Double,
        headingDeg: Float?,
        maxDistM: Double = 700.0,
        corridorDeg: Double = 60.0,
    ): Int? = nearestAheadHit(latDeg, lonDeg, headingDeg, maxDistM, corridorDeg)?.distM

    fun nearestAheadHit(
        latDeg: Double, lonDeg: Double,
        headingDeg: Float?,
        maxDistM: Double = 700.0,
        corridorDeg: Double = 60.0,
    ): Hit? {
        // One degree of latitude is taken as 111,320 m, and a degree of longitude shrinks by
        // cos(latitude); at 60° that gives about 55,660 m.
        val mPerDegLon = 111_320.0 * cos(Math.toRadians(latDeg))
        // With the defaults, 700 / (0.005 * 111,320 ≈ 556.6) rounds up to 2 cells each way in
        // latitude.
        val cells = ceil(maxDistM / (GRID * 111_320.0)).toInt()
        // At 60° the divisor is about 278.3 m per cell, so 700 m needs 3 cells each way;
        // coerceAtLeast keeps the divisor at no less than 1 m near the poles, where mPerDegLon
        // falls toward zero.
        val cellsLon = ceil(maxDistM / (GRID * mPerDegLon).coerceAtLeast(1.0)).toInt()
        val baseLat = gridCoord(latDeg)
        val baseLon = gridCoord(lonDeg)
        // Starting at maxDistM lets the d >= bestDist test also reject points outside the radius,
        // so a point at exactly maxDistM is never returned.
        var bestDist = maxDistM
        var bestBearing = 0.0
        var found = false
        for (dLat in -cells..cells) {
            for (dLon in -cellsLon..cellsLon) {
                val key = bucketKey(baseLat + dLat, baseLon + dLon)
                val arr = buckets[key] ?: continue
                for (idx in arr) {
                    val mn = (lats[idx] - latDeg) * 111_320.0
                    val me = (lons[idx] - lonDeg) * mPerDegLon
                    val d = sqrt(mn * mn + me * me)
                    if (d >= bestDist) continue
                    // ahead check: within corridor of current heading
                    if (headingDeg != null && d > 25.0) {
                        // atan2(east, north) gives a compass bearing clockwise from north, which
                        // is shifted into [0, 360).
                        val b = (Math.toDegrees(atan2(me, mn)) + 360.0) % 360.0
                        val rel = relativeBearing(b, headingDeg.toDouble())
                        if (abs(rel) > corridorDeg) continue
                        bestBearing = rel
                    } else {
                        bestBearing = 0.0
                    }
                    bestDist = d
                    found = true
                }
            }
        }
        // The distance is truncated to whole metres, so 412.9 m becomes 412.
        return if (found) Hit(bestDist.toInt(), bestBearing) else null
    }

    companion object {
        private const val GRID = 0.005 // ~ bucket size in degrees

        private fun gridCoord(deg: Double): Int = kotlin.math.floor(deg / GRID).toInt()
        /**
         * The cell latitude goes in the upper 32 bits and the longitude in the lower 32; masking
         * stops a negative longitude cell from sign-extending over the latitude half.
         */
        private fun bucketKey(gridLat: Int, gridLon: Int): Long =
            (gridLat.toLong() shl 32) or (gridLon.toLong() and 0xffffffffL)

        /** Signed relative bearing in (-180, 180]. */
        fun relativeBearing(bearingDeg: Double, headingDeg: Double): Double {
            // Adding 540 keeps the operand positive before the remainder: for bearing 10 and
            // heading 350, (10 - 350 + 540) % 360 - 180 = 20.
            var r = (bearingDeg - headingDeg + 540.0) % 360.0 - 180.0
            // A remainder of exactly 0 yields -180, which is moved to 180 so the result stays in
            // (-180, 180].
            if (r <= -180.0) r += 360.0
            return r
        }

        /** Parse "lat,lon" CSV lines; lines that don't parse are skipped. */
        fun parse(input: InputStream): HazardIndex {
            val lats = ArrayList<Double>(2048)
            val lons = ArrayList<Double>(2048)
            BufferedReader(InputStreamReader(input)).use { br ->
                br.lineSequence().forEach { line ->
                    val c = line.indexOf(',')
                    // A line with no comma, or with a comma first, is skipped; text after a second
                    // comma makes the longitude fail to parse, which also skips the line.
                    if (c <= 0) return@forEach
                    val la = line.substring(0, c).trim().toDoubleOrNull() ?: return@forEach
                    val lo = line.substring(c + 1).trim().toDoubleOrNull() ?: return@forEach
                    lats.add(la); lons.add(lo)
                }
            }
            val la = lats.toDoubleArray()
            val lo = lons.toDoubleArray()
            // bucket lists
            val tmp = HashMap<Long, Int>()
            // The first pass counts points per cell so that each bucket array can be sized
            // exactly.
            for (i in la.indices) {
                val k = bucketKey(gridCoord(la[i]), gridCoord(lo[i]))
                tmp[k] = (tmp[k] ?: 0) + 1
            }
            val buckets = HashMap<Long, IntArray>(tmp.size)
            val fill = HashMap<Long, Int>(tmp.size)
            for ((k, n) in tmp) buckets[k] = IntArray(n)
            // The second pass writes indices in input order, and fill holds the next free slot for
            // each cell.
            for (i in la.indices) {
                val k = bucketKey(gridCoord(la[i]), gridCoord(lo[i]))
                val pos = fill[k] ?: 0
                buckets.getValue(k)[pos] = i
                fill[k] = pos + 1
            }
            return HazardIndex(la, lo, buckets)
        }
    }
}
