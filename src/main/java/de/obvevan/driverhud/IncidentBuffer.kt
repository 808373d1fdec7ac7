package de.obvevan.driverhud

import android.content.Context
import java.io.File

/**
 * Gefahrenrecorder: hält die letzten ~[pastMs] ms Telemetrie im Ringpuffer und
 * speichert bei einem Vorfall (Bremsung/Ausnahmelage) das Fenster
 * [Vorfall-pastMs .. Vorfall+futureMs] als CSV nach /Android/data/de.obvevan.driverhud/files/incidents/.
 * Einzige Annahme: Zeitstempel `ms` je Zeile (monoton).
 */
class IncidentBuffer(
    private val context: Context,
    private val pastMs: Long = 20_000,
    private val futureMs: Long = 20_000
) {
    private data class Sample(val ms: Long, val row: String)

    private val ring = ArrayDeque<Sample>()
    @Volatile
    private var capturingUntil: Long = 0L // 0 = nicht im Capture
    private var reason: String = ""

    val isCapturing: Boolean get() = capturingUntil != 0L

    @Volatile
    var lastSavedPath: String? = null
        private set

    /** Eine Telemetriezeile hinzufügen (ms = Ereigniszeit). */
    @Synchronized
    fun add(ms: Long, row: String) {
        ring.addLast(Sample(ms, row))
        // Trimming stops while capturing, so the ring grows to hold both the past and the
        // follow-up window.
        if (capturingUntil == 0L) {
            // nur Vergangenheit puffern
            while (ring.isNotEmpty() && ms - ring.first().ms > pastMs) ring.removeFirst()
        } else if (ms >= capturingUntil) {
            // The sample that reaches capturingUntil is included in the file.
            flush() // Nachlauf vollständig → schreiben
        }
    }

    /** Vorfall auslösen; Nachlauf beginnt ab `nowMs`. Idempotent in einem laufenden Capture. */
    @Synchronized
    fun trigger(reason: String, nowMs: Long) {
        // Later triggers are ignored until the flush, and the first reason is kept.
        if (capturingUntil != 0L) return // Nachlauf nicht endlos verlängern
        this.reason = reason
        capturingUntil = nowMs + futureMs
    }

    private fun flush() {
        val snapshot = ring.toList()
        val why = reason
        capturingUntil = 0L
        reason = ""
        // This is the newest sample's time, the end of the follow-up window. Trimming against it
        // keeps up to pastMs of history, so the next incident file can repeat rows.
        val triggerMs = snapshot.lastOrNull()?.ms ?: 0L // letzter Sample = Nachlauf-Ende
        // Vergangenheit der nächsten Aufnahme sparen
        while (ring.isNotEmpty() && triggerMs - ring.first().ms > pastMs) ring.removeFirst()

        val dir = File(context.getExternalFilesDir(null), "incidents").apply { mkdirs() }
        val name = "incident_${snapshot.firstOrNull()?.ms ?: triggerMs}.csv"
        val out = File(dir, name)
        val csv = buildString {
            append("# Vorfall: $why @ $triggerMs\n")
            append(HEADER).append('\n')
            for (s in snapshot) append(s.row).append('\n')
        }
        // Writing runs on its own thread so add() callers holding the lock do not wait on I/O.
        Thread {
            // lastSavedPath names the file only once it is written.
            runCatching { out.writeText(csv); lastSavedPath = out.absolutePath }
            pruneOld(dir)
        }.start()
    }

    /** Behält nur die neuesten ~KEEP Vorfall-Dateien (Speicher-Schutz). */
    private fun pruneOld(dir: File) = runCatching {
        dir.listFiles { f -> f.name.startsWith("incident_") }
            ?.sortedBy { it.name }
            ?.let { files -> if (files.size > KEEP) files.take(files.size - KEEP).forEach { it.delete() } }
    }

    companion object {
        private const val KEEP = 20
        /**
         * Column order must match row(). Fields are split by ';', so a decimal comma from the
         * default locale in the %.2f values stays inside its field.
         */
        const val HEADER = "ms;speed_kmh;lon_g;lat_g;total_g;heading;lat;lon;rpm;obd_speed;coolant_c;load_pct;throttle_pct;fuel_pct;intake_c"

        /** Baut eine Telemetriezeile aus den aktuellen Säulenwerten. */
        fun row(
            ms: Long,
            speedKmh: Int,
            lonG: Float, latG: Float, totalG: Float,
            headingDeg: Int?, lat: Double?, lon: Double?,
            rpm: Int?, obdSpeed: Int? = null, coolantC: Int? = null,
            loadPct: Int? = null, throttlePct: Int? = null, fuelPct: Int? = null, intakeC: Int? = null
        ): String = listOf(
            ms, speedKmh, "%.2f".format(lonG), "%.2f".format(latG), "%.2f".format(totalG),
            headingDeg ?: "", lat ?: "", lon ?: "", rpm ?: "", obdSpeed ?: "", coolantC ?: "",
            loadPct ?: "", throttlePct ?: "", fuelPct ?: "", intakeC ?: ""
        ).joinToString(";")
    }
}
