package de.obvevan.driverhud.location

import kotlin.ranges.coerceAtLeast

/** Gespeicherter Parkplatz. [photoPath] zeigt optional auf ein an der Position gespeichertes Foto. */
data class ParkSpot(val lat: Double, val lon: Double, val savedMs: Long, val photoPath: String? = null) {

    /** Öffnet in Google Maps (Browser-Link). */
    fun mapsUrl(): String =
        "https://www.google.com/maps/search/?api=1&query=$lat,$lon"

    /** Geo-URI für Navigations-Apps. */
    fun geoUri(): String =
        "geo:$lat,$lon?q=$lat,$lon(Mein%20Auto)"

    /** Alter des Spots in ganzen Minuten (nie negativ). */
    fun ageMinutes(nowMs: Long): Long = ((nowMs - savedMs) / 60_000).coerceAtLeast(0)
}
