/*
 * Builds an in-memory lookup of points, each with a travel direction, read from "lat;lon;bearing"
 * text lines, and tells whether a heading runs against the direction of the nearest point. parse
 * fills parallel float and short arrays, then groups point indices into 0.005-degree cells keyed
 * by a packed Long. wrongWay checks the 3x3 cells around the query for the closest point within
 * range and compares its bearing with the heading. Nothing changes the arrays or cells after
 * parse.
 */
package de.obvevan.driverhud.location

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.text.Charsets

/**
 * Gitter-Index "gefahrene Richtung gegen Einbahn" ueber gepackte
 * Float-Arrays mit festen Zellen.
 *
 * Zellgroesse ~550 m bei Zielgenauigkeit ~14 m: die 3x3-Nachbarzellen decken
 * jede Punktanfrage sicher ab.
 */
class OnewayIndex private constructor(
    private val lats: FloatArray,
    private val lons: FloatArray,
    /** Richtung je Punkt: 0..359. */
    private val bearings: ShortArray,
    /** Zelle -> Punktindizes. */
    private val buckets: HashMap<Long, IntArray>,
) {
    val size: Int get() = lats.size

    /**
     * True, wenn headingDeg um mehr als opposeDeg von der Richtung des
     * naechsten Punkts innerhalb von maxDistM abweicht.
     */
    fun wrongWay(
        latDeg: Double, lonDeg: Double, headingDeg: Float,
        maxDistM: Double = 14.0, opposeDeg: Double = 115.0,
    ): Boolean {
        val maxD2 = maxDistM * maxDistM
        // Metres per degree of longitude shrink with cos(latitude); at 60° this is about 55,660 m,
        // half the latitude factor.
        val mPerLon = 111_320.0 * cos(Math.toRadians(latDeg))
        val cLat = gridCoord(latDeg)
        val cLon = gridCoord(lonDeg)
        // Starting at the squared limit means only points strictly closer than maxDistM can win.
        var bestD = maxD2
        // -1 means no point was found, since stored bearings are always 0..359.
        var bestDir: Short = -1
        for (dLat in -1..1) for (dLon in -1..1) {
            val bucket = buckets[bucketKey(cLat + dLat, cLon + dLon)] ?: continue
            for (i in bucket) {
                val dy = (lats[i] - latDeg) * 111_320.0
                val dx = (lons[i] - lonDeg) * mPerLon
                val d2 = dx * dx + dy * dy
                if (d2 < bestD) { bestD = d2; bestDir = bearings[i] }
            }
        }
        // With no point in range, the heading cannot be judged, so it is not reported as
        // wrong-way.
        if (bestDir < 0) return false
        return angularDiff(headingDeg.toDouble(), bestDir.toDouble()) > opposeDeg
    }

    companion object {
        /** Zellgroesse in Grad (~550 m). */
        private const val GRID = 0.005

        /**
         * floor, not truncation, keeps negative coordinates in the right cell: -0.001 / 0.005 =
         * -0.2 gives cell -1, not 0.
         */
        private fun gridCoord(deg: Double): Int = kotlin.math.floor(deg / GRID).toInt()

        /**
         * Longitude is masked to its low 32 bits so a negative cell number does not overwrite the
         * latitude in the high half.
         */
        private fun bucketKey(gLat: Int, gLon: Int): Long =
            (gLat.toLong() shl 32) or (gLon.toLong() and 0xFFFFFFFFL)

        fun angularDiff(a: Double, b: Double): Double {
            // Example: a=350, b=10 gives d=340, which is over 180, so the result is 20.
            val d = abs(a - b) % 360.0
            return if (d > 180.0) 360.0 - d else d
        }

        fun parse(input: InputStream): OnewayIndex {
            // Arrays wachsen bei Bedarf auf das Doppelte und werden am Ende gepackt.
            var n = 1 shl 14
            var lats = FloatArray(n); var lons = FloatArray(n); var brg = ShortArray(n)
            var count = 0
            BufferedReader(InputStreamReader(input, Charsets.UTF_8), 64 * 1024).useLines { lines ->
                for (ln in lines) {
                    val i1 = ln.indexOf(';'); val i2 = ln.indexOf(';', i1 + 1)
                    // Skips lines with fewer than two ';' or an empty latitude field.
                    if (i1 <= 0 || i2 <= i1) continue
                    val lat = ln.substring(0, i1).toFloatOrNull() ?: continue
                    val lon = ln.substring(i1 + 1, i2).toFloatOrNull() ?: continue
                    val b = ln.substring(i2 + 1).trim().toIntOrNull() ?: continue
                    if (abs(lat) > 90 || abs(lon) > 180 || b !in 0..359) continue
                    if (count == n) {
                        n = n * 2
                        lats = lats.copyOf(n); lons = lons.copyOf(n); brg = brg.copyOf(n)
                    }
                    lats[count] = lat; lons[count] = lon; brg[count] = b.toShort()
                    count++
                }
            }
            // Trims the grown arrays to the points actually read.
            lats = lats.copyOf(count); lons = lons.copyOf(count); brg = brg.copyOf(count)
            // Zweipass-Aufbau: zuerst Zellgroessen zaehlen, dann fuellen -
            // Arrays statt verketteter Boxed-Listen.
            val counts = HashMap<Long, Int>()
            for (i in 0 until count) {
                val k = bucketKey(gridCoord(lats[i].toDouble()), gridCoord(lons[i].toDouble()))
                counts[k] = (counts[k] ?: 0) + 1
            }
            val buckets = HashMap<Long, IntArray>(counts.size)
            val fill = HashMap<Long, Int>(counts.size)
            // Each cell gets an array of exactly its counted size; fill holds the next free slot
            // per cell.
            for ((k, c) in counts) buckets[k] = IntArray(c)
            for (i in 0 until count) {
                val k = bucketKey(gridCoord(lats[i].toDouble()), gridCoord(lons[i].toDouble()))
                val slot = fill[k] ?: 0
                buckets.getValue(k)[slot] = i
                fill[k] = slot + 1
            }
            return OnewayIndex(lats, lons, brg, buckets)
        }
    }
}
