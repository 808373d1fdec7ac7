package de.obvevan.driverhud.dashboard

import android.content.Context
import java.util.HashMap

/**
 * Beschreibungstexte zu OBD-Fehlercodes (assets/dtc_codes.csv).
 */
object DtcLexicon {
    @Volatile
    private var map: Map<String, String>? = null

    /** Freitext zum Code, null wenn nicht im Lexikon. Erster Aufruf lädt
     *  die Tabelle aus den Assets (blockt kurz), danach aus dem Speicher. */
    fun describe(ctx: Context, code: String): String? {
        ensureLoaded(ctx)
        // Keys are stored uppercased, so lookup ignores case.
        return map?.get(code.uppercase())
    }

    private fun ensureLoaded(ctx: Context) {
        // Double-checked locking: the @Volatile read skips the lock once the map is set, and the
        // second check stops a repeated load.
        if (map != null) return
        synchronized(this) {
            if (map != null) return
            val m = HashMap<String, String>(4096)
            // A missing asset or read error still publishes the map, full or partial, and it is
            // never reloaded. Unknown codes then return null.
            runCatching {
                ctx.assets.open("dtc_codes.csv").bufferedReader().forEachLine { line ->
                    // Format: "CODE","Text"; an der ersten "," trennen, "" im Text steht für "
                    val i = line.indexOf("\",\"")
                    if (line.startsWith("\"") && i > 1) {
                        val code = line.substring(1, i)
                        val text = line.substring(i + 3).removeSuffix("\"")
                            .replace("\"\"", "\"")
                        if (code.isNotEmpty()) m[code.uppercase()] = text
                    }
                }
            }
            map = m
        }
    }
}
