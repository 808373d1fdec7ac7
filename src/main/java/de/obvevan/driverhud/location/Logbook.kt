/*
 * Turns the logged track CSV into trip records and back into a logbook CSV. Rows are parsed into
 * points, and `aggregate` sorts them by time. A new segment starts wherever two neighbouring
 * points are further apart than the gap value. `buildTrip` reduces each segment to times,
 * distance, end coordinates and top speed, and `toCsv` renders those trips.
 */
package de.obvevan.driverhud.location

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Aggregiert das protokollierte Track-CSV (Zeitstempel;Geschwindigkeit_kmh;...;lat;lon) in
 * Fahrten und rendert das Fahrtenbuch-CSV. Reine Logik ohne Android-/Kotlinx-Abhängigkeit.
 * Fahrt = zusammenhängendes Stück, dessen Punktabstand nie länger als der Lückenwert ist.
 * Distanz = Σ Haversine(Punkt i, i-1); Zeilen/Schritte ohne gültigen Fix leisten keinen Beitrag.
 */
object Logbook {

    /**
     * `lat` and `lon` are null when their column does not parse, so such a point counts as having
     * no fix. A speed that does not parse becomes 0.
     */
    data class TripPoint(val ms: Long, val lat: Double?, val lon: Double?, val speedKmh: Int)

    data class Trip(
        val startMs: Long,
        val endMs: Long,
        val distanceKm: Double,
        val durationS: Long,
        val startLat: Double?,
        val startLon: Double?,
        val endLat: Double?,
        val endLon: Double?,
        val maxSpeedKmh: Int,
    )

    /**
     * Five minutes is 300 000 ms. Only a gap strictly larger than this splits a trip.
     */
    const val DEFAULT_GAP_MS = 5 * 60_000L

    // Filter gegen Positions-Sprünge als Distanz-Verzerrung: Schritte über diesem
    // Wert nicht aufsummieren.
    private const val MAX_STEP_KM = 1.0

    /** Zeilen aus dem CSV-Inhalt (erste Zeile = Header). Spalten 0,1,7,8 = Zeit, km/h, lat, lon. */
    fun parseRows(lines: Sequence<String>): List<TripPoint> = lines
        .drop(1)
        .mapNotNull { line ->
            if (line.isBlank()) return@mapNotNull null
            val c = line.split(';')
            // Rows with fewer than nine fields are dropped, because lat and lon sit in columns 7
            // and 8.
            if (c.size < 9) return@mapNotNull null
            // A missing timestamp drops the whole row, while bad speed or coordinates only degrade
            // the point.
            val t = c[0].trim().toLongOrNull() ?: return@mapNotNull null
            TripPoint(t, c[7].trim().toDoubleOrNull(), c[8].trim().toDoubleOrNull(), c[1].trim().toIntOrNull() ?: 0)
        }
        .toList()

    fun aggregate(points: List<TripPoint>, gapMs: Long = DEFAULT_GAP_MS): List<Trip> {
        if (points.isEmpty()) return emptyList()
        // `sortedBy` is stable, so points with equal timestamps keep their input order.
        val sorted = points.sortedBy { it.ms }
        val trips = mutableListOf<Trip?>()
        var seg = mutableListOf<TripPoint>()
        var prev: TripPoint? = null
        for (p in sorted) {
            // Example with the default gap: points at 0, 60 000 and 400 000 ms give 400 000 − 60
            // 000 = 340 000 > 300 000. The first two points form one segment and the third starts
            // a new one.
            if (prev != null && p.ms - prev.ms > gapMs) {
                trips += buildTrip(seg)
                seg = mutableListOf()
            }
            seg += p
            prev = p
        }
        // Flushes the last segment. Segments of a single point come back null and are removed on
        // the next line.
        trips += buildTrip(seg)
        return trips.filterNotNull()
    }

    private fun buildTrip(seg: List<TripPoint>): Trip? {
        // At least two points are needed, so a lone point never becomes a trip.
        if (seg.size < 2) return null
        var max = 0
        var startLat: Double? = null
        var startLon: Double? = null
        var endLat: Double? = null
        var endLon: Double? = null
        var km = 0.0
        var prev: TripPoint? = null
        for (p in seg) {
            max = maxOf(max, p.speedKmh)
            if (p.lat != null && p.lon != null) {
                if (startLat == null) {
                    startLat = p.lat
                    startLon = p.lon
                }
                endLat = p.lat
                endLon = p.lon
                // `prev` is set for every point, fix or not. A point without a fix therefore
                // breaks the chain, and the step across it adds no distance.
                val prevLat = prev?.lat
                val prevLon = prev?.lon
                if (prevLat != null && prevLon != null) {
                    val step = haversineKm(prevLat, prevLon, p.lat, p.lon)
                    // Steps longer than 1 km are dropped entirely, not clamped to 1 km.
                    if (step <= MAX_STEP_KM) km += step
                }
            }
            prev = p
        }
        val a = seg.first()
        val b = seg.last()
        // Times come from the first and last point whether or not they had a fix. Duration is
        // truncated to seconds, e.g. 90 500 ms gives 90.
        return Trip(a.ms, b.ms, km, (b.ms - a.ms) / 1000L, startLat, startLon, endLat, endLon, max)
    }

    /** Fahrtenbuch-CSV (deutsche Spalten, ';'-getrennt). */
    fun toCsv(
        trips: List<Trip>,
        category: String,
        formatMs: (Long) -> String = { it.toString() },
    ): String = buildString {
        append("Datum;Start;Ende;Dauer_min;km;Start_Koord;Ziel_Koord;Kategorie\n")
        for (t in trips) {
            append(formatMs(t.startMs)).append(';')
            append(formatMs(t.startMs)).append(';')
            append(formatMs(t.endMs)).append(';')
            append(fmt1(t.durationS / 60.0)).append(';')
            append(fmt1(t.distanceKm)).append(';')
            append(coord(t.startLat, t.startLon)).append(';')
            append(coord(t.endLat, t.endLon)).append(';')
            append(category).append('\n')
        }
    }

    /**
     * A missing coordinate leaves the CSV field empty.
     */
    private fun coord(lat: Double?, lon: Double?): String =
        if (lat != null && lon != null) "${fmt5(lat)},${fmt5(lon)}" else ""
    /**
     * Rounds half up to one decimal, e.g. 12.35 → 123.5 → 124 → 12.4. Whole values print as
     * "12.0".
     */
    private fun fmt1(v: Double) = (Math.round(v * 10.0) / 10.0).toString()
    private fun fmt5(v: Double) = (Math.round(v * 100000.0) / 100000.0).toString()

    private fun haversineKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // The atan2 term is the central angle in radians, and multiplying by the Earth radius of
        // 6371 km gives the distance.
        return 2 * atan2(sqrt(a), sqrt(min(1.0, 1 - a))) * r
    }
}
