/*
 * Reads and writes feature toggles and numeric thresholds in the "driverhud_prefs"
 * SharedPreferences file, which EmergencyPrefs also uses. Feature toggles are stored under "feat_"
 * plus the feature key, and thresholds under "thr_" keys. Every setter writes with apply, so the
 * write to disk happens asynchronously.
 */
package de.obvevan.driverhud

import android.content.Context
import android.content.SharedPreferences

/**
 * Feature-Schalter und Schwellenwerte, gespeichert in den App-Prefs.
 * Default = aktiv.
 */
object FeatureFlags {
    /**
     * This file is shared with EmergencyPrefs, so keys here must not clash with its "emerg_" keys.
     */
    private const val PREFS = "driverhud_prefs"

    /** Schaltbare Features. [needsObd]: benoetigt einen OBD-Adapter. */
    enum class Feature(val key: String, val labelDe: String, val needsObd: Boolean) {
        /**
         * The key strings are stored in prefs, so renaming one loses the saved setting.
         */
        ICE("ice", "Glätte/Eis-Warnung", needsObd = true),
        FUEL("fuel", "Tank-Erinnerung", needsObd = true),
        CAR_FINDER("car_finder", "Auto-Finder", needsObd = false),
        ROUNDABOUT("roundabout", "Kreisverkehr-Hinweis", needsObd = false),
        CROSSING("crossing", "Zebrastreifen-Hinweis", needsObd = false),
        IDLE("idle", "Leerlauf-Warnung", needsObd = true),
        TRIP_SCORE("trip_score", "Fahrt-Ende-Score", needsObd = false);
    }

    /**
     * Defaults to true, so a feature that was never switched counts as enabled.
     */
    fun enabled(ctx: Context, f: Feature): Boolean =
        prefs(ctx).getBoolean("feat_${f.key}", true)

    fun setEnabled(ctx: Context, f: Feature, on: Boolean) =
        prefs(ctx).edit().putBoolean("feat_${f.key}", on).apply()

    /** Temperaturschwelle (°C) fuer die Glaette-Warnung. */
    fun iceThresholdC(ctx: Context): Int =
        prefs(ctx).getInt("thr_ice_c", 3)

    /**
     * Stores the value as given, with no range check.
     */
    fun setIceThresholdC(ctx: Context, c: Int) =
        prefs(ctx).edit().putInt("thr_ice_c", c).apply()

    fun fuelThresholdPct(ctx: Context): Int =
        prefs(ctx).getInt("thr_fuel_pct", 15)

    fun setFuelThresholdPct(ctx: Context, p: Int) =
        prefs(ctx).edit().putInt("thr_fuel_pct", p).apply()

    /**
     * Defaults to 60 seconds.
     */
    fun idleThresholdS(ctx: Context): Int = prefs(ctx).getInt("thr_idle_s", 60)
    fun setIdleThresholdS(ctx: Context, s: Int) =
        prefs(ctx).edit().putInt("thr_idle_s", s).apply()

    /** Tempo-Toleranz in Prozent. */
    fun tempoTolerancePct(ctx: Context): Int = prefs(ctx).getInt("thr_tempo_pct", 5)
    fun setTempoTolerancePct(ctx: Context, p: Int) =
        prefs(ctx).edit().putInt("thr_tempo_pct", p).apply()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
