/*
 * Reads and writes two audio settings in a private SharedPreferences file. A getter returns its
 * default until a value has been saved.
 */
package de.obvevan.driverhud

import android.content.Context
import android.content.SharedPreferences

// Persistente Audio-Einstellungen in den SharedPreferences.
object AudioPrefs {
    private const val PREFS = "driverhud_prefs"
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Lautstärke 0..100 % (Standard 80).
    fun volumePct(ctx: Context) = prefs(ctx).getInt("audio_vol_pct", 80)
    /**
     * Values are clamped before saving, so 150 is stored as 100 and -5 as 0. apply() writes to
     * disk asynchronously.
     */
    fun setVolumePct(ctx: Context, v: Int) = prefs(ctx).edit().putInt("audio_vol_pct", v.coerceIn(0, 100)).apply()

    // Ducking an/aus (Standard an).
    fun isDuckEnabled(ctx: Context) = prefs(ctx).getBoolean("audio_duck", true)
    fun setDuckEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean("audio_duck", on).apply()
}
