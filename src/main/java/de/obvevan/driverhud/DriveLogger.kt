package de.obvevan.driverhud

import android.content.Context
import java.io.File

/**
 * Schreibt Fahrt-Zeilen inkrementell als CSV ins App-eigene Verzeichnis
 * (getExternalFilesDir). Ueberschreitet die Datei [MAX_BYTES], wird sie nach
 * drive_log_prev.csv rotiert und neu mit Header begonnen.
 */
class DriveLogger private constructor(private val file: File) {

    val path: String get() = file.absolutePath

    /** Geschriebene Zeilen seit der letzten Groessenpruefung. */
    private var rowsSinceCheck = 0

    /**
     * Write and rotation errors are swallowed. A row may be lost, but the collector never sees an
     * exception.
     */
    fun append(row: String) {
        runCatching {
            file.appendText(row + "\n")
            // Size is checked only every 600 rows, so the file can grow past MAX_BYTES (20 MiB =
            // 20,971,520 bytes) by up to 599 rows.
            if (++rowsSinceCheck >= 600) { // Groesse nur alle 600 Zeilen pruefen
                rowsSinceCheck = 0
                if (file.length() > MAX_BYTES) rotate(file)
            }
        }
    }

    companion object {
        private const val HEADER =
            "ms;speed_kmh;limit_kmh;over10;heading_deg;acc_m;fix;lat;lon;" +
                "cv_state;cv_count;cv_avg_ms;hazard_m;" +
                "obd_conn;rpm;coolant_c;load_pct;throttle_pct;fuel_pct;intake_c;volt;gear"

        /** Ab dieser Dateigroesse wird nach drive_log_prev.csv rotiert. */
        const val MAX_BYTES = 20L * 1024 * 1024
        /**
         * Only one older generation is kept, and any existing drive_log_prev.csv is deleted first.
         */
        private fun rotate(f: File) {
            val prev = File(f.parent, "drive_log_prev.csv")
            runCatching {
                if (prev.exists()) prev.delete()
                f.renameTo(prev)
                f.writeText(HEADER + "\n")
            }
        }

        fun start(ctx: Context): DriveLogger =
            forFile(File(ctx.getExternalFilesDir(null), "drive_log.csv"))

        /** Einstieg mit fester Datei, ohne Context. */
        internal fun forFile(f: File): DriveLogger {
            runCatching {
                if (f.exists() && f.length() > MAX_BYTES) rotate(f)
                // The header is written only for a missing or empty file, so reopening an existing
                // log does not repeat it.
                if (!f.exists() || f.length() == 0L) f.writeText(HEADER + "\n")
            }
            return DriveLogger(f)
        }
    }
}
