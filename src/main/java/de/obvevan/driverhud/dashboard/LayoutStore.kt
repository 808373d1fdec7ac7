package de.obvevan.driverhud.dashboard

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the arrangement of placed tiles per dashboard tab and orientation.
 *
 * The arrangement is kept as a small JSON blob in the `driverhud_prefs`
 * SharedPreferences. Keys are `"layout_<tab>_<p|l>"` so each tab/orientation
 * keeps its own independent arrangement.
 *
 * `load` returns null when nothing is stored (or the stored data can't be
 * parsed) so the caller can fall back to a default layout; `save` overwrites
 * it; `reset` clears the key. JSON `parse`/`serialize` are side-effect-free.
 */
object LayoutStore {

    private const val PREFS = "driverhud_prefs"

    private fun key(tab: String, landscape: Boolean): String =
        "layout_${tab}_${if (landscape) "l" else "p"}"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Load the stored arrangement for a tab/orientation, or null if none exists. */
    fun load(ctx: Context, tab: String, landscape: Boolean): List<PlacedTile>? {
        val raw = prefs(ctx).getString(key(tab, landscape), null) ?: return null
        return runCatching { parse(raw) }.getOrNull()
    }

    /** Save the arrangement for a tab/orientation, overwriting any existing one. */
    fun save(ctx: Context, tab: String, landscape: Boolean, tiles: List<PlacedTile>) {
        prefs(ctx).edit()
            .putString(key(tab, landscape), serialize(tiles))
            .apply()
    }

    /** Remove the stored arrangement so the default layout applies again. */
    fun reset(ctx: Context, tab: String, landscape: Boolean) {
        prefs(ctx).edit().remove(key(tab, landscape)).apply()
    }

    internal fun serialize(tiles: List<PlacedTile>): String {
        val arr = JSONArray()
        tiles.forEach { t ->
            arr.put(JSONObject().put("id", t.widgetId).put("size", t.size.name))
        }
        return arr.toString()
    }

    internal fun parse(raw: String): List<PlacedTile> {
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // Unknown size names fall back to SMALL instead of dropping the tile.
            val size = runCatching { TileSize.valueOf(o.getString("size")) }.getOrDefault(TileSize.SMALL)
            PlacedTile(widgetId = o.getString("id"), size = size)
        }
    }
}
