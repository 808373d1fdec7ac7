/*
 * Collects the entries for the events screen from an "incidents" folder in the app's external
 * files directory. Each subfolder named clip_… becomes a video entry, and each file named
 * incident_….csv becomes a telemetry entry. A clip entry's info comes from segments and an
 * optional reason.txt, and a telemetry entry's info comes from summarize. The list comes back
 * newest first.
 */
package de.obvevan.driverhud

import android.content.Context
import java.io.File

/**
 * Video-Clips und Telemetrie-Incidents als eine Liste für den
 * Events-Bildschirm.
 */
object IncidentStore {

    data class Entry(
        val title: String,     // z.B. "🎞 Video-Clip"
        val ts: Long,          // Epoche ms
        val isClip: Boolean,
        val path: String,      // Clip-Ordner oder CSV-Datei
        val info: String,      // Kurzinfo (Segmente, max-Speed, Beschleu-Spitze)
    )

    fun list(context: Context): List<Entry> {
        val root = File(context.getExternalFilesDir(null), "incidents")
        val out = mutableListOf<Entry>()

        /**
         * listFiles returns null if the folder is missing or can't be read, and the result is then
         * an empty list.
         */
        root.listFiles()?.forEach { f ->
            if (f.isDirectory && f.name.startsWith("clip_")) {
                val segs = segments(f.absolutePath)
                // A name such as clip_123 gives 123, and a suffix that isn't a number falls back
                // to the folder's modification time.
                val ts = f.name.removePrefix("clip_").toLongOrNull() ?: f.lastModified()
                val reason = File(f, "reason.txt").let { if (it.exists()) it.readText().trim() else "" }
                // Integer division rounds down, so 3.5 MB of segments shows as 3 MB and anything
                // under 1 MB shows as 0.
                val mb = segs.sumOf { it.length() } / (1024 * 1024)
                out += Entry("🎞 Video-Clip", ts, true, f.absolutePath,
                    "${segs.size} Segmente · $mb MB · $reason")
            } else if (f.isFile && f.name.startsWith("incident_") && f.name.endsWith(".csv")) {
                val ts = f.name.removePrefix("incident_").removeSuffix(".csv").toLongOrNull()
                    ?: f.lastModified()
                out += Entry("📈 Telemetrie", ts, false, f.absolutePath, summarize(f))
            }
        }

        return out.sortedByDescending { it.ts }
    }

    /** Alle .mp4-Segmente eines Clip-Ordners, aufsteigend nach Dateiname. */
    fun segments(clipPath: String): List<File> =
        File(clipPath).listFiles { f -> f.name.endsWith(".mp4") }
            ?.sortedBy { it.name } ?: emptyList()

    /**
     * Any exception while reading gives the fallback text instead of a summary.
     */
    private fun summarize(csv: File): String = runCatching {
        var maxKmh = 0
        var maxG = 0f
        csv.useLines { seq ->
            for (line in seq) {
                // This skips comment lines and the header row.
                if (line.startsWith("#") || line.startsWith("ms;")) continue
                val p = line.split(';')
                if (p.size < 5) continue
                // Column 1 is read as whole km/h and column 4 as g, where a decimal comma is
                // accepted. Because both start at 0, negative values never show.
                p[1].toIntOrNull()?.let { if (it > maxKmh) maxKmh = it }
                p[4].replace(',', '.').toFloatOrNull()?.let { if (it > maxG) maxG = it }
            }
        }
        "max %d km/h · Spitze %.1f g".format(maxKmh, maxG)
    }.getOrDefault("Telemetrie-Vorfall")
}
