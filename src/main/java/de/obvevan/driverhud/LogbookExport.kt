/*
 * Reads drive_log.csv from the app's external files directory and groups its rows into trips with
 * Logbook.parseRows and Logbook.aggregate. tripCount only counts the trips. exportAndShare writes
 * them as a CSV file and offers it through a FileProvider URI in a share chooser. A missing log or
 * any exception gives 0 or false.
 */
package de.obvevan.driverhud

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import de.obvevan.driverhud.location.Logbook
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fahrtenbuch-Export per Teilen-Dialog.
 */
object LogbookExport {

    /**
     * Day-first German format with a 24-hour clock, applied to every trip time that Logbook.toCsv
     * formats.
     */
    private val DATE_FMT = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)

    /** Anzahl auswertbarer Fahrten, 0 wenn kein Log vorliegt. */
    fun tripCount(context: Context): Int = runCatching {
        val log = File(context.getExternalFilesDir(null), "drive_log.csv")
        // This return leaves tripCount directly, because runCatching is inline.
        if (!log.exists()) return 0
        log.useLines { Logbook.aggregate(Logbook.parseRows(it)).size }
    }.getOrDefault(0)

    /** Erzeugt aus drive_log.csv ein Fahrtenbuch-CSV und öffnet den Teilen-Dialog. */
    fun exportAndShare(context: Context, category: String): Boolean {
        val log = File(context.getExternalFilesDir(null), "drive_log.csv")
        if (!log.exists()) return false
        return runCatching {
            val trips = log.useLines { Logbook.aggregate(Logbook.parseRows(it)) }
            // This returns false from exportAndShare itself when no trip could be aggregated.
            if (trips.isEmpty()) return false

            // Only ASCII letters and digits are kept, so "Dienst-Fahrt 1" becomes DienstFahrt1. An
            // earlier export for the same category is overwritten.
            val safeName = category.replace(Regex("[^A-Za-z0-9]"), "")
            val out = File(context.getExternalFilesDir(null), "fahrtenbuch_$safeName.csv")
            out.writeText(Logbook.toCsv(trips, category) { ms -> DATE_FMT.format(Date(ms)) })

            // getUriForFile throws if no provider with this authority is configured, and the
            // result is then false.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", out)
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/csv")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, "DriverHUD Fahrtenbuch ($category)")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // FLAG_ACTIVITY_NEW_TASK is needed when context isn't an Activity.
            context.startActivity(
                Intent.createChooser(send, "Fahrtenbuch teilen").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            // True only means that the chooser was started, not that anything was shared.
            true
        }.getOrDefault(false)
    }
}
