package de.obvevan.driverhud.dashboard

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistierte persönliche Bestzeiten: 0–100 km/h, Viertelmeile und
 * Höchstgeschwindigkeit. SharedPreferences via `apply()` — Schreiben ist
 * asynchron, liest aber sofort aus dem In-Memory-Cache zurück.
 */
object RecordsStore {

    /**
     * The keys here all start with rec_, which keeps them apart from the preset and onboarding
     * keys in this shared file.
     */
    private const val PREFS = "driverhud_prefs"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Schnellste 0–100-km/h-Zeit in ms, 0 = noch nicht gefahren. */
    fun best0100Ms(ctx: Context): Long = prefs(ctx).getLong("rec_0100_ms", 0L)

    /** Schnellste Viertelmeilen-Zeit in ms, 0 = noch nicht gefahren. */
    fun bestQuarterMs(ctx: Context): Long = prefs(ctx).getLong("rec_qmi_ms", 0L)

    /** Persönliche Höchstgeschwindigkeit in km/h. */
    fun topKmh(ctx: Context): Int = prefs(ctx).getInt("rec_top_kmh", 0)

    /** Speichert eine neue 0–100-Zeit, falls besser (oder erste). true = neuer Rekord. */
    fun submit0100(ctx: Context, ms: Long): Boolean {
        // Zero already means "no record yet", so zero and negative times are rejected instead of
        // being stored.
        if (ms <= 0) return false
        val best = best0100Ms(ctx)
        // A stored best of 0 lets any positive time win. A time equal to the best is not a record.
        // Example: with a best of 5200 ms, 5200 returns false and 5100 returns true.
        if (best != 0L && ms >= best) return false
        prefs(ctx).edit().putLong("rec_0100_ms", ms).apply()
        return true
    }

    /** Speichert eine neue Viertelmeilen-Zeit, falls besser (oder erste). true = neuer Rekord. */
    fun submitQuarter(ctx: Context, ms: Long): Boolean {
        if (ms <= 0) return false
        val best = bestQuarterMs(ctx)
        if (best != 0L && ms >= best) return false
        prefs(ctx).edit().putLong("rec_qmi_ms", ms).apply()
        return true
    }

    /** Speichert ein neues Top-Tempo, falls höher. true = neuer Rekord. */
    fun submitTop(ctx: Context, kmh: Int): Boolean {
        // The stored default is 0, so zero or negative speeds are never saved.
        if (kmh <= topKmh(ctx)) return false
        prefs(ctx).edit().putInt("rec_top_kmh", kmh).apply()
        return true
    }

    /** Setzt alle persönlichen Bestzeiten zurück. */
    fun reset(ctx: Context) {
        // Only the three record keys are removed. The active preset and the onboarding flag stay
        // in the shared file.
        prefs(ctx).edit()
            .remove("rec_0100_ms")
            .remove("rec_qmi_ms")
            .remove("rec_top_kmh")
            .apply()
    }
}
