/*
 * Turns fused location updates into a cold Flow of DriveState, each carrying smoothed speed in
 * km/h, heading, accuracy, position and the number of satellites used in the latest GNSS fix.
 * Collecting the flow registers a GNSS status callback and high-accuracy updates on the main
 * Looper. Each result runs its raw speed through one SpeedSmoother per engine, so collectors
 * running at the same time share its state. A watchdog coroutine re-registers stalled updates, and
 * closing the flow removes both callbacks and resets the smoother.
 */
package de.obvevan.driverhud.location

import android.content.Context
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Driver-facing location source.
 */
class LocationEngine(context: Context) {
    private val appContext = context.applicationContext
    private val client: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(appContext)
    private val smoother = SpeedSmoother()

    fun driveState(): Flow<DriveState> = callbackFlow {
        // Asks for a fix about every 1 s but accepts them as often as every 500 ms.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1_000L)
            .setMinUpdateIntervalMillis(500L)
            .build()

        // Number of satellites used in the current fix, reported with each location.
        var satsUsed = 0
        val lm = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gnss = object : GnssStatus.Callback() {
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                var n = 0
                // Counts only satellites flagged as used in the fix, not every visible one.
                for (i in 0 until status.satelliteCount) if (status.usedInFix(i)) n += 1
                satsUsed = n
            }
        }
        // Registered on the main Looper; a failed registration is ignored.
        runCatching { lm.registerGnssStatusCallback(gnss, Handler(Looper.getMainLooper())) }

        // Starts at collection time, so the first fix gets the same 8 s grace before the watchdog
        // treats it as a stall.
        var lastUpdateMs: Long = SystemClock.elapsedRealtime()

        val callback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                val loc = result.lastLocation ?: return
                lastUpdateMs = SystemClock.elapsedRealtime()
                // A location without speed feeds 0.0, which pulls the smoothed value toward
                // standstill.
                val raw = if (loc.hasSpeed()) loc.speed.toDouble() else 0.0
                val smooth = smoother.update(raw, loc.time)
                // trySend does not block the main-thread callback; a value the channel cannot
                // accept is dropped.
                trySend(
                    DriveState(
                        speedKmh = smooth.msToKmh(),
                        headingDeg = if (loc.hasBearing()) loc.bearing else null,
                        accuracyM = if (loc.hasAccuracy()) loc.accuracy else null,
                        hasFix = true,
                        latDeg = loc.latitude,
                        lonDeg = loc.longitude,
                        satellitesUsed = satsUsed,
                    ),
                )
            }
        }

        fun startUpdates(): Task<Void> =
            client.requestLocationUpdates(request, callback, Looper.getMainLooper())

        startUpdates()

        // Watchdog: if no fix has arrived for more than 8s, re-register the
        // location updates.
        val watchdog = launch {
            while (isActive) {
                delay(5_000L)
                // With 5 s checks, a fix at t=4 s passes the check at 10 s (6 s old) and trips the
                // one at 15 s (11 s old), so a stall is handled 8 to 13 s after the last fix.
                if (SystemClock.elapsedRealtime() - lastUpdateMs > 8_000L) {
                    runCatching {
                        client.removeLocationUpdates(callback)
                        startUpdates()
                    }
                    // Reset even when re-registration throws, so a lasting stall retries about
                    // every 10 s rather than every check.
                    lastUpdateMs = SystemClock.elapsedRealtime()
                }
            }
        }

        awaitClose {
            watchdog.cancel()
            client.removeLocationUpdates(callback)
            runCatching { lm.unregisterGnssStatusCallback(gnss) }
            smoother.reset()
        }
    }
}
