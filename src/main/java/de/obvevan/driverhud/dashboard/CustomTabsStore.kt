/*
 * Keeps user-defined tabs in shared preferences as a single string, one record per line with id
 * and name split by "|". Each change reads the whole list through tabs, edits it and writes it
 * back, and clean strips both separators from names so records stay parseable.
 */
package de.obvevan.driverhud.dashboard

import android.content.Context
import android.content.SharedPreferences

/**
 * Beliebige zusätzliche Tabs. Eigene Tab-IDs (LayoutStore-Scoping über die ID),
 * Namen frei vergeben. Gespeichert als Zeilen der Form "id|name".
 */
object CustomTabsStore {

    private const val PREFS = "driverhud_prefs"
    private const val KEY = "custom_tabs"
    private const val REC = "\n"
    private const val FLD = "|"

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Example: " a|b " becomes "a b"; a blank name falls back to "Mein Tab", and the result is cut
     * to 18 characters.
     */
    private fun clean(name: String): String =
        name.replace(REC, " ").replace(FLD, " ").trim()
            .ifBlank { "Mein Tab" }.take(18)

    data class CustomTab(val id: String, val name: String)

    fun tabs(ctx: Context): List<CustomTab> =
        prefs(ctx).getString(KEY, "").orEmpty()
            .takeIf { it.isNotBlank() }
            ?.split(REC)
            ?.mapNotNull {
                val p = it.split(FLD)
                // Records without a separator or with a blank id are skipped.
                if (p.size >= 2 && p[0].isNotBlank()) CustomTab(p[0], p[1]) else null
            } ?: emptyList()

    private fun write(ctx: Context, list: List<CustomTab>) {
        prefs(ctx).edit()
            .putString(KEY, list.joinToString(REC) { "${it.id}$FLD${it.name}" })
            .apply()
    }

    fun add(ctx: Context, name: String): CustomTab {
        // The next id is one above the highest numeric "custom_" suffix: custom_2 and custom_5
        // give custom_6, and an empty list gives custom_1.
        val nextN = (tabs(ctx).mapNotNull {
            it.id.removePrefix("custom_").toIntOrNull()
        }.maxOrNull() ?: 0) + 1
        val tab = CustomTab("custom_$nextN", clean(name))
        write(ctx, tabs(ctx) + tab)
        return tab
    }

    fun rename(ctx: Context, id: String, name: String) {
        write(ctx, tabs(ctx).map {
            if (it.id == id) it.copy(name = clean(name)) else it
        })
    }

    fun remove(ctx: Context, id: String) {
        write(ctx, tabs(ctx).filterNot { it.id == id })
        // Gespeicherte Layouts des Tabs leeren (beide Varianten)
        LayoutStore.save(ctx, id, false, emptyList())
        LayoutStore.save(ctx, id, true, emptyList())
    }

    fun name(ctx: Context, id: String): String =
        tabs(ctx).firstOrNull { it.id == id }?.name ?: "Tab"
}
