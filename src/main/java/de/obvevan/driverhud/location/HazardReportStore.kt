/*
 * Keeps user hazard reports in a list, each stamped with a millisecond time. Adding, querying and
 * loading all prune first against the caller's nowMs, so expiry follows whatever clock the caller
 * passes. A new report of the same kind within dedupM of an existing one only refreshes that
 * report's time. The ahead query uses the same metre approximation, 25 m bypass and corridor test
 * as HazardIndex but scans every report. Save and load use one four-field CSV line per report.
 */
package de.obvevan.driverhud.location

import java.io.File
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * User-reported hazards, kept separate from the static hazard index because
 * they expire after [ttlMs]. Pure JVM; persisted as CSV.
 */
class HazardReportStore(
    private val ttlMs: Long = 2L * 60 * 60 * 1000, // 2 h
    private val dedupM: Double = 40.0,
) {
    data class Report(val lat: Double, val lon: Double, val kind: Kind, val tMs: Long)
    data class Hit(val distM: Int, val kind: Kind, val relBearingDeg: Double)

    enum class Kind(val labelDe: String, val sayDe: String) {
        GEFAHR("Gefahrenstelle", "Gefahrenstelle"),
        HINDERNIS("Hindernis", "Hindernis auf der Fahrbahn"),
        UNFALL("Unfall", "Unfall"),
        STAU("Stau", "stockender Verkehr"),
        BAUSTELLE("Baustelle", "Baustelle"),
    }

    private val reports = ArrayList<Report>()

    val size: Int get() = reports.size

    /**
     * Returns a new list, so callers cannot change the stored reports through it.
     */
    fun all(): List<Report> = reports.toList()

    /** Add a report; dedups near-identical same-kind within [dedupM]. */
    fun add(lat: Double, lon: Double, kind: Kind, nowMs: Long): Boolean {
        prune(nowMs)
        // The longitude scale uses the latitude of the new report for every comparison.
        val mPerDegLon = 111_320.0 * kotlin.math.cos(Math.toRadians(lat))
        for ((i, r) in reports.withIndex()) {
            if (r.kind != kind) continue
            val mn = (r.lat - lat) * 111_320.0
            val me = (r.lon - lon) * mPerDegLon
            if (sqrt(mn * mn + me * me) <= dedupM) {
                // Only the first matching report is refreshed, and false tells the caller that
                // nothing was appended.
                reports[i] = r.copy(tMs = nowMs) // refresh TTL instead of duplicating
                return false
            }
        }
        reports.add(Report(lat, lon, kind, nowMs))
        return true
    }

    fun prune(nowMs: Long) {
        // A report exactly ttlMs old is kept; it is removed only once it is strictly older.
        reports.removeAll { nowMs - it.tMs > ttlMs }
    }

    /** Nearest (non-expired) report ahead within [corridorDeg] + [maxDistM]. */
    fun nearestAheadHit(
        lat: Double, lon: Double, headingDeg: Float?, nowMs: Long,
        maxDistM: Double = 500.0, corridorDeg: Double = 60.0,
    ): Hit? {
        prune(nowMs)
        val mPerDegLon = 111_320.0 * kotlin.math.cos(Math.toRadians(lat))
        var best: Hit? = null
        var bestDist = maxDistM
        for (r in reports) {
            val mn = (r.lat - lat) * 111_320.0
            val me = (r.lon - lon) * mPerDegLon
            val d = sqrt(mn * mn + me * me)
            if (d >= bestDist) continue
            var rel = 0.0
            if (headingDeg != null && d > 25.0) {
                val b = (Math.toDegrees(kotlin.math.atan2(me, mn)) + 360.0) % 360.0
                rel = HazardIndex.relativeBearing(b, headingDeg.toDouble())
                if (abs(rel) > corridorDeg) continue
            }
            bestDist = d
            // Because closer points replace the best and equal distances are skipped, the earlier
            // list entry wins a tie.
            best = Hit(d.toInt(), r.kind, rel)
        }
        return best
    }

    fun save(file: File) {
        // Any I/O error is swallowed, and the caller gets no signal that saving failed.
        runCatching {
            file.parentFile?.mkdirs()
            // The kind is stored by its enum name, and lines are joined by "\n" with no trailing
            // newline.
            file.writeText(reports.joinToString("\n") { "${it.lat},${it.lon},${it.kind.name},${it.tMs}" })
        }
    }

    fun load(file: File, nowMs: Long) {
        // The list is cleared before reading, so a missing or unreadable file leaves the store
        // empty.
        reports.clear()
        runCatching {
            // Because runCatching is inline, this return leaves load itself and skips the final
            // prune, which has nothing to prune anyway.
            if (!file.exists()) return
            file.readLines().forEach { line ->
                val p = line.split(",")
                if (p.size < 4) return@forEach
                val la = p[0].toDoubleOrNull() ?: return@forEach
                val lo = p[1].toDoubleOrNull() ?: return@forEach
                // A kind name that matches no enum constant skips the line.
                val k = runCatching { Kind.valueOf(p[2]) }.getOrNull() ?: return@forEach
                val t = p[3].toLongOrNull() ?: return@forEach
                reports.add(Report(la, lo, k, t))
            }
        }
        // This drops reports that expired while they were stored in the file.
        prune(nowMs)
    }
}
