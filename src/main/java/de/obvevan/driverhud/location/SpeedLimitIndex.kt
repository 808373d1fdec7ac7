package de.obvevan.driverhud.location

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor

/**
 * Raeumlicher Index statischer Tempolimits (CSV, `lat;lon;kmh` je Zeile). Parallele Arrays
 * statt Datenklassen-Listen, Geopunkt-Raster in ~0,5-km-Zellen fuer die O(1)-Naehe-Suche.
 * Lookup sucht im 3x3-Zellenblock (billige Vorfilterung) und verwirft Treffer jenseits
 * [maxDistM]; geliefert wird das naechstgelegene Limit.
 */
class SpeedLimitIndex private constructor(
    private val lats: FloatArray,
    private val lons: FloatArray,
    private val limits: ShortArray,
    private val buckets: HashMap<Long, IntArray>,
) {
    val size: Int get() = lats.size

    /** Naechstgelegenes Limit in km/h innerhalb [maxDistM] des Standorts, sonst null. */
    fun lookupKmh(latDeg: Double, lonDeg: Double, maxDistM: Double = 50.0): Int? {
        // Squared distances are compared, so no square root is needed. Only points strictly closer
        // than maxDistM can win, and on a tie the first one found stays.
        var best = maxDistM * maxDistM
        var bestKmh: Int? = null
        // Grad-Umrechnung: Breiten-Meterfaktor konstant, Laengen-Meterfaktor skaliert mit cos(lat) —
        // die Grad-Entfernung wird so ohne Weiteres nach Metern skaliert.
        val mPerLat = 111_320.0
        // Metres per degree of longitude shrink towards the poles, e.g. 55,660 at 60° latitude.
        val mPerLon = mPerLat * cos(Math.toRadians(latDeg))
        val glat = gridCoord(latDeg)
        val glon = gridCoord(lonDeg)
        for (dx in -1..1) {
            for (dy in -1..1) {
                val cell = buckets[bucketKey(glat + dx, glon + dy)] ?: continue
                for (i in cell) {
                    val dLat = (lats[i] - latDeg) * mPerLat
                    val dLon = (lons[i] - lonDeg) * mPerLon
                    val d2 = dLat * dLat + dLon * dLon
                    if (d2 < best) {
                        best = d2
                        bestKmh = limits[i].toInt()
                    }
                }
            }
        }
        return bestKmh
    }

    companion object {
        /** Raster-Zellseite in Grad (~0,5 km in Breite). */
        private const val GRID = 0.005

        /**
         * floor, not truncation, so -0.001 / 0.005 = -0.2 lands in cell -1 instead of sharing cell
         * 0 with small positive values.
         */
        private fun gridCoord(deg: Double): Int = floor(deg / GRID).toInt()

        /**
         * Latitude cell in the upper 32 bits, longitude cell in the lower; the mask keeps a
         * negative longitude cell from sign-extending over the latitude bits.
         */
        private fun bucketKey(gridLat: Int, gridLon: Int): Long =
            (gridLat.toLong() shl 32) or (gridLon.toLong() and 0xFFFFFFFFL)

        /** Parsed den CSV-Auszug (`lat;lon;kmh` je Zeile). Malformte Zeilen werden uebersprungen. */
        fun parse(input: InputStream): SpeedLimitIndex {
            var lats = FloatArray(65_536)
            var lons = FloatArray(65_536)
            var limits = ShortArray(65_536)
            var n = 0
            BufferedReader(InputStreamReader(input, Charsets.UTF_8), 65_536).useLines { lines ->
                lines.forEach { line ->
                    val p1 = line.indexOf(';')
                    val p2 = line.indexOf(';', p1 + 1)
                    // p1 <= 0 rejects lines without ';' or with an empty latitude; p2 <= p1
                    // rejects a missing second ';'.
                    if (p1 <= 0 || p2 <= p1) return@forEach
                    val lat = line.substring(0, p1).toFloatOrNull() ?: return@forEach
                    val lon = line.substring(p1 + 1, p2).toFloatOrNull() ?: return@forEach
                    val kmh = line.substring(p2 + 1).trim().toIntOrNull() ?: return@forEach
                    if (abs(lat) > 90 || abs(lon) > 180 || kmh !in 1..999) return@forEach
                    if (n == lats.size) {
                        // Capacity starts at 65,536, so doubling always grows it.
                        val newCap = n * 2
                        lats = lats.copyOf(newCap)
                        lons = lons.copyOf(newCap)
                        limits = limits.copyOf(newCap)
                    }
                    lats[n] = lat; lons[n] = lon; limits[n] = kmh.toShort()
                    n++
                }
            }
            // Trim to the parsed count so size is exact; empty input gives an index where every
            // lookup returns null.
            lats = lats.copyOf(n); lons = lons.copyOf(n); limits = limits.copyOf(n)

            // Zweiter Durchlauf: Zellen-Buckets mit exakter Kapazitaet fuellen.
            val counts = HashMap<Long, Int>()
            for (i in 0 until n) {
                val key = bucketKey(gridCoord(lats[i].toDouble()), gridCoord(lons[i].toDouble()))
                counts[key] = (counts[key] ?: 0) + 1
            }
            val buckets = HashMap<Long, IntArray>(counts.size)
            val fill = HashMap<Long, Int>(counts.size)
            // Buckets get exactly their counted size and fill tracks the next slot, so getValue
            // always finds the key.
            for ((key, count) in counts) buckets[key] = IntArray(count)
            for (i in 0 until n) {
                val key = bucketKey(gridCoord(lats[i].toDouble()), gridCoord(lons[i].toDouble()))
                val slot = fill[key] ?: 0
                buckets.getValue(key)[slot] = i
                fill[key] = slot + 1
            }
            return SpeedLimitIndex(lats, lons, limits, buckets)
        }
    }
}
