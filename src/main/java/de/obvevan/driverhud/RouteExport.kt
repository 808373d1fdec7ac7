/*
 * Converts the semicolon-separated drive log in the app's external files directory into a GPX 1.1
 * track with a single segment. Each data row that has latitude and longitude becomes one trkpt.
 * The method returns the GPX path, or null when the log is missing or reading or writing throws.
 */
package de.obvevan.driverhud

import android.content.Context

/**
 * Exportiert die geloggte Fahrt (drive_log.csv) als GPX-Datei.
 * Liest die CSV-Spalten direkt (Breite=Index 7, Laenge=Index 8).
 */
object RouteExport {

    /** Erzeugt route.gpx aus drive_log.csv. Gibt den Dateipfad zurück oder null. */
    fun exportGpx(context: Context): String? {
        val csv = java.io.File(context.getExternalFilesDir(null), "drive_log.csv")
        // With no log there is nothing to export, and no GPX file is created.
        if (!csv.exists()) return null
        val gpx = java.io.File(context.getExternalFilesDir(null), "route.gpx")

        // Any exception while reading the CSV or writing the GPX makes the method return null
        // instead of a path.
        runCatching {
            gpx.bufferedWriter().use { w ->
                w.write("""<?xml version="1.0" encoding="UTF-8"?>""" + "\n")
                w.write("""<gpx version="1.1" creator="DriverHUD" xmlns="http://www.topografix.com/GPX/1/1">""" + "\n")
                w.write("<trk><name>DriverHUD-Fahrt</name><trkseg>\n")

                // Only the very first line is treated as a header and skipped, whatever it
                // contains.
                var first = true
                csv.useLines { lines ->
                    lines.forEach { line ->
                        if (first) { first = false; return@forEach } // Header-Zeile
                        val cols = line.split(';')
                        // A row needs at least 9 fields for index 8 to exist; a row split into 8
                        // fields is skipped.
                        if (cols.size <= 8) return@forEach
                        val lat = cols[7].trim()
                        val lon = cols[8].trim()
                        // Coordinates are copied verbatim after trimming, with no numeric check;
                        // rows whose latitude or longitude is blank produce no point.
                        if (lat.isNotEmpty() && lon.isNotEmpty()) {
                            w.write("""<trkpt lat="$lat" lon="$lon"/>""" + "\n")
                        }
                    }
                }

                w.write("</trkseg></trk></gpx>\n")
            }
        }.getOrElse { return null }

        return gpx.absolutePath
    }
}
