package de.obvevan.driverhud

import android.content.Context
import android.content.SharedPreferences

/**
 * Warn-Matrix: je Warnart ein Ton- und ein Bildschirm-Schalter. Wirksam ist ein Schalter nur,
 * wenn auch der Master an ist ([SoundPrefs] für Ton, [visualMaster] für den Bildschirm).
 * Alles ist standardmäßig an.
 */
object WarnPrefs {
    enum class Kind(val labelDe: String) {
        TEMPO("Tempo"),
        GEFAHR("Gefahrenstellen"),
        EINBAHN("Einbahnstraße"),
        MOTOR("Motor"),
    }

    private const val PREFS = "driverhud_prefs"
    private const val KEY_VISUAL_MASTER = "warn_visual_master"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun soundKey(kind: Kind) = "warn_sound_${kind.name.lowercase()}"
    private fun visualKey(kind: Kind) = "warn_visual_${kind.name.lowercase()}"

    fun visualMaster(context: Context): Boolean = prefs(context).getBoolean(KEY_VISUAL_MASTER, true)

    fun setVisualMaster(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_VISUAL_MASTER, on).apply()
    }

    fun soundOn(context: Context, kind: Kind): Boolean = prefs(context).getBoolean(soundKey(kind), true)

    fun setSoundOn(context: Context, kind: Kind, on: Boolean) {
        prefs(context).edit().putBoolean(soundKey(kind), on).apply()
    }

    fun visualOn(context: Context, kind: Kind): Boolean = prefs(context).getBoolean(visualKey(kind), true)

    fun setVisualOn(context: Context, kind: Kind, on: Boolean) {
        prefs(context).edit().putBoolean(visualKey(kind), on).apply()
    }

    /** Ton für diese Art: Ton-Master und Art-Schalter. */
    fun soundEffective(context: Context, kind: Kind): Boolean = SoundPrefs.isEnabled(context) && soundOn(context, kind)

    /** Bildschirm-Warnung für diese Art: Bildschirm-Master und Art-Schalter. */
    fun visualEffective(context: Context, kind: Kind): Boolean = visualMaster(context) && visualOn(context, kind)
}
