/*
 * Stores one on/off sound flag in a private preferences file. Each call reopens that file by name
 * through the given context, so no state is held in this object.
 */
package de.obvevan.driverhud

import android.content.Context
import android.content.SharedPreferences

/** Persistierte Ton-Einstellung der App (SharedPreferences). */
object SoundPrefs {
    private const val PREFS = "driverhud_prefs"
    private const val KEY = "sound_enabled"

    /** Standard: an. */
    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() updates the in-memory value at once and writes to disk in the background, so a
        // read right after this call already sees the new flag.
        prefs(context).edit().putBoolean(KEY, enabled).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
