package de.obvevan.driverhud

import android.content.Context
import android.content.SharedPreferences

/**
 * Prefs fuer die Notruf-SMS. Default AUS — ohne Aktivierung und hinterlegte
 * Nummer wird nie eine SMS verschickt.
 */
object EmergencyPrefs {
    /**
     * The same prefs file as FeatureFlags, so keys here must not collide with "feat_" or "thr_"
     * keys.
     */
    private const val PREFS = "driverhud_prefs"

    /** Notruf (Auto-SMS) aktiviert? Default AUS. */
    fun isEnabled(ctx: Context): Boolean =
        prefs(ctx).getBoolean("emerg_enabled", false)

    /**
     * apply writes asynchronously; an isEnabled read right after already sees the new value in
     * memory.
     */
    fun setEnabled(ctx: Context, on: Boolean) =
        prefs(ctx).edit().putBoolean("emerg_enabled", on).apply()

    /** Notruf-Kontakt-Nummer (wird getrimmt gespeichert). */
    fun number(ctx: Context): String =
        prefs(ctx).getString("emerg_number", "") ?: ""

    /**
     * Trimming on write means number() returns the stored value without surrounding spaces.
     */
    fun setNumber(ctx: Context, n: String) =
        prefs(ctx).edit().putString("emerg_number", n.trim()).apply()

    /** Notruf scharf geschaltet: aktiv UND eine Nummer hinterlegt. */
    fun isArmed(ctx: Context): Boolean =
        isEnabled(ctx) && number(ctx).isNotBlank()

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
