package de.obvevan.driverhud

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import de.obvevan.driverhud.location.Geo
import de.obvevan.driverhud.location.ParkSpot

/**
 * ParkStore — last parked position in SharedPreferences.
 *
 * The value format corresponds to [ParkSpot]; the navigation intent
 * (geo:/Google Maps fallback) and the share intent live here because they
 * need a `ctx`.
 */
object ParkStore {
    private const val PREFS = "driverhud_prefs"
    private const val K_LAT = "park_lat"
    private const val K_LON = "park_lon"
    private const val K_MS = "park_ms"
    private const val K_PHOTO = "park_photo"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** True once the car has been driven since the spot was last saved or removed; the next stop saves it. */
    @Volatile var drivenSinceSave = false

    /** Stores the last parked position. photoPath is optional; without it
     *  a previously stored photo path is removed. */
    fun save(ctx: Context, lat: Double, lon: Double, savedMs: Long, photoPath: String? = null) {
        drivenSinceSave = false
        // Coordinates are stored as strings because SharedPreferences has no putDouble, and
        // putFloat would lose precision.
        prefs(ctx).edit()
            .putString(K_LAT, lat.toString())
            .putString(K_LON, lon.toString())
            .putLong(K_MS, savedMs)
            .apply {
                // This apply is Kotlin's scope function on the editor. The .apply() below is
                // Editor.apply, which commits asynchronously.
                if (photoPath != null) putString(K_PHOTO, photoPath) else remove(K_PHOTO)
            }
            .apply()
    }

    /** null if no entry exists or the stored data is unreadable (in which
     *  case it is cleared). */
    fun last(ctx: Context): ParkSpot? = runCatching {
        // getString and getLong throw ClassCastException if a key holds another type, which leads
        // to getOrElse and a clear.
        val p = prefs(ctx)
        // Missing or non-numeric coordinates return null without clearing anything.
        val lat = p.getString(K_LAT, null)?.toDoubleOrNull() ?: return@runCatching null
        val lon = p.getString(K_LON, null)?.toDoubleOrNull() ?: return@runCatching null
        // A missing timestamp reads as 0.
        ParkSpot(lat, lon, p.getLong(K_MS, 0L), p.getString(K_PHOTO, null))
    }.getOrElse {
        // Corrupted prefs: treat the data as gone and clear it.
        clear(ctx)
        null
    }

    /** Distance, direction and age of the last spot from here, e.g. "350 m NO · vor 12 min";
     *  only the age without a position, null without a spot. */
    fun infoTo(ctx: Context, lat: Double?, lon: Double?): String? {
        val spot = last(ctx) ?: return null
        val age = "vor ${spot.ageMinutes(System.currentTimeMillis())} min"
        if (lat == null || lon == null) return age
        val d = Geo.distanceM(lat, lon, spot.lat, spot.lon)
        val dist = if (d < 1000) "%.0f m".format(d) else "%.1f km".format(d / 1000)
        return "$dist ${Geo.cardinal8(Geo.bearingDeg(lat, lon, spot.lat, spot.lon))} · $age"
    }

    /** Removes the last parking spot. */
    fun clear(ctx: Context) {
        drivenSinceSave = false
        // Removes only the park keys; other entries in driverhud_prefs stay.
        prefs(ctx).edit().remove(K_LAT).remove(K_LON).remove(K_MS).remove(K_PHOTO).apply()
    }

    /**
     * Starts navigation to the last parking spot.
     *
     * geo:-URI intent first, with a fallback to the web URL ([ParkSpot.mapsUrl]).
     * Returns false if no position is stored or even the fallback could not
     * start.
     */
    fun navigate(ctx: Context): Boolean {
        val spot = last(ctx) ?: return false
        // The outer runCatching catches a failing fallback. The inner one only decides whether to
        // try the web URL.
        return runCatching {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(spot.geoUri()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val started = runCatching { ctx.startActivity(intent) }.isSuccess
            if (!started) {
                val web = Intent(Intent.ACTION_VIEW, Uri.parse(spot.mapsUrl()))
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(web)
            }
            // True once either intent has started.
            true
        }.getOrDefault(false)
    }

    /**
     * Shares the spot via a chooser. Text = Maps URL, so the recipient gets
     * a tappable link. Returns false if no position is stored or the chooser
     * could not start.
     */
    fun share(ctx: Context): Boolean {
        val spot = last(ctx) ?: return false
        return runCatching {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Mein Auto steht hier: ${spot.mapsUrl()}")
            val chooser = Intent.createChooser(send, "Parkposition teilen")
            // NEW_TASK is required because ctx need not be an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(chooser)
            true
        }.getOrDefault(false)
    }
}
