package de.obvevan.driverhud.dashboard

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences-Store für erworbene Badges und Lebens-Kilometer.
 *
 * KEY_BADGES:   eine Zeile je erworbenem Badge: "id|unixMs"
 * KEY_LIFETIME_M: akkumulierte Lebens-Distanz in Metern (Long)
 *
 * [sync] ist die zentrale Einstiegsmethode: lädt alle bekannten Trip-
 * Scores aus [TripScoreStore], berechnet ausstehende Badges
 * und merged sie – vorhandene Einträge bleiben erhalten.
 */
object BadgeStore {

    private const val PREFS = "driverhud_prefs"
    private const val KEY_LIFETIME_M = "lifetime_dist_m"
    private const val KEY_BADGES = "badges_earned"

    /** Lebens-Kilometer, 0.0 falls nie gespeichert. */
    fun lifetimeKm(ctx: Context): Double =
        prefs(ctx).getLong(KEY_LIFETIME_M, 0L) / 1000.0

    /** [meters] zur Lebens-Distanz addieren. */
    fun addLifetimeM(ctx: Context, meters: Double) {
        // Zero or negative distances are ignored, so the stored total never decreases.
        if (meters <= 0) return
        val current = prefs(ctx).getLong(KEY_LIFETIME_M, 0L)
        // Fractions are truncated on every call: adding 0.9 m ten times stores 0.
        prefs(ctx).edit().putLong(KEY_LIFETIME_M, current + meters.toLong()).apply()
    }

    /**
     * Map<BadgeId, unixMillis> aller bereits erworbenen Badges.
     * Zeilen ohne gültigen Zeitstempel werden übersprungen.
     */
    fun earned(ctx: Context): Map<String, Long> {
        // An empty value gives one empty line, which split leaves with one part, so it is skipped.
        val raw = prefs(ctx).getString(KEY_BADGES, "") ?: ""
        return raw.lineSequence()
            .mapNotNull { line ->
                val parts = line.split("|")
                if (parts.size < 2) return@mapNotNull null
                val tsMs = parts[1].toLongOrNull() ?: return@mapNotNull null
                // If an id appears twice, the later line's timestamp wins because toMap keeps the
                // last pair.
                parts[0] to tsMs
            }
            .toMap()
    }

    /**
     * Liest alle bekannten Scores aus [TripScoreStore], wertet das Regelset
     * aus, schreibt neue Badges mit Zeitstempel [nowMs] und gibt die
     * **neu hinzugekommenen** Badge-Objekte zurück.
     *
     * Bereits erworbene Badges werden nicht überschrieben (first-earned bleibt).
     */
    fun sync(ctx: Context, nowMs: Long): List<Badges.Badge> {
        val requirements = Badges.evaluate(
            lifetimeKm = lifetimeKm(ctx),
            entries = TripScoreStore.entries(ctx)
        )
        val existingMap = earned(ctx)
        // Only ids not stored yet, so earlier timestamps are never replaced and nothing is
        // removed.
        val newIds = requirements - existingMap.keys
        if (newIds.isNotEmpty()) {
            val merged = existingMap + newIds.associateWith { nowMs }
            // Same "id|unixMs" per-line format that earned() parses.
            val serialized = merged.entries.joinToString("\n") { (id, ts) -> "$id|$ts" }
            prefs(ctx).edit().putString(KEY_BADGES, serialized).apply()
        }
        // Ids with no entry in Badges.all are still stored but are left out of the returned list.
        return newIds.mapNotNull { Badges.byId(it) }.toList()
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
