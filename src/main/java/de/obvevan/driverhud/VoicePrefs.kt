package de.obvevan.driverhud

import android.content.Context
import android.content.SharedPreferences

/** Persistierte Einstellung: Sprachansagen an/aus. */
object VoicePrefs {
    private const val PREFS = "driverhud_prefs"
    private const val KEY = "voice_enabled"

    /** Standard: an. */
    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY, enabled).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
