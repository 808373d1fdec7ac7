package de.obvevan.driverhud

import android.content.Context

/** Farbschema: automatisch nach Sonnenstand, immer Tag oder immer Nacht. */
object ThemePrefs {
    enum class Mode { AUTO, DAY, NIGHT }

    private const val PREFS = "driverhud_prefs"
    private const val KEY = "theme_mode"

    /** Standard: AUTO; ein unbekannter gespeicherter Name gilt als AUTO. */
    fun get(context: Context): Mode =
        runCatching { Mode.valueOf(prefs(context).getString(KEY, null) ?: Mode.AUTO.name) }.getOrDefault(Mode.AUTO)

    fun set(context: Context, mode: Mode) {
        prefs(context).edit().putString(KEY, mode.name).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
