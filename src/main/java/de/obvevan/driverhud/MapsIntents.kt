package de.obvevan.driverhud

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Map search without an API key: hands a "geo:0,0?q=" intent to the map app.
 * Fallback: google.com/maps/search if no app could handle the geo: intent.
 */
object MapsIntents {
    fun nearestFuel(ctx: Context) = openGeoQuery(ctx, "Tankstelle")
    fun nearestParking(ctx: Context) = openGeoQuery(ctx, "Parkhaus")

    private fun openGeoQuery(ctx: Context, query: String) {
        val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query)))
        geo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity throws ActivityNotFoundException when no app handles geo:, and that
        // failure triggers the web fallback.
        val opened = runCatching { ctx.startActivity(geo) }.isSuccess
        if (!opened) {
            val web = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.google.com/maps/search/" + Uri.encode(query)),
            )
            web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // If the browser also fails, the error is swallowed and nothing opens.
            runCatching { ctx.startActivity(web) }
        }
    }
}
