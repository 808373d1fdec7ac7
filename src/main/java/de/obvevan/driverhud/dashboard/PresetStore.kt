package de.obvevan.driverhud.dashboard

import android.content.Context
import android.content.SharedPreferences

/**
 * Aktives Preset + Erst-Start-Onboarding. Ein Preset anzuwenden setzt den
 * Fahrt-Tab-Grundriss für beide Orientierungen.
 */
object PresetStore {
    /**
     * PresetStore and RecordsStore open the same preferences file, so every key in both stores
     * must stay distinct.
     */
    private const val PREFS = "driverhud_prefs"
    private const val KEY_ACTIVE = "active_preset"
    private const val KEY_ONBOARDED = "onboarded"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun activeId(ctx: Context): String? = prefs(ctx).getString(KEY_ACTIVE, null)

    /**
     * If nothing is stored yet, or the stored id matches no preset in the list, the default preset
     * is used.
     */
    fun active(ctx: Context): Preset = Presets.byId(activeId(ctx)) ?: Presets.default

    /** true, sobald markOnboarded aufgerufen wurde. */
    fun isOnboarded(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ONBOARDED, false)

    fun markOnboarded(ctx: Context) {
        prefs(ctx).edit().putBoolean(KEY_ONBOARDED, true).apply()
    }

    /** Persistiert das Preset als Fahrt-Tab-Grundriss – für Portrait UND Landscape. */
    fun apply(ctx: Context, preset: Preset) {
        prefs(ctx).edit().putString(KEY_ACTIVE, preset.id).apply()
        // The same layout is saved for both values of the flag, so portrait and landscape always
        // match after applying a preset.
        LayoutStore.save(ctx, "fahrt", false, preset.fahrtLayout)
        LayoutStore.save(ctx, "fahrt", true, preset.fahrtLayout)
    }
}
