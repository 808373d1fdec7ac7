/*
 * Runs a location-type foreground service that writes one CSV row to DriveLogger for each DriveHub
 * state that has a latitude. Each row also records the LiveVisionState and LiveObdState values
 * current at that moment. Every onStartCommand posts the notification and calls
 * DriveHub.ensureStarted, but the collecting coroutine is launched only on the first call. The
 * notification's stop action sends ACTION_STOP back to this service, which then stops itself.
 * onDestroy cancels the scope, which ends the collection.
 */
package de.obvevan.driverhud

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground-Service fuer die Fahrt-Aufzeichnung, sichtbar ueber eine
 * Benachrichtigung mit "Beenden"-Aktion. Jeder Zustand aus [DriveHub] mit
 * Position wird als Zeile in den [DriveLogger] geschrieben.
 */
class DriveLogService : Service() {

    /**
     * SupervisorJob keeps one failing child from cancelling the scope, and Dispatchers.Default
     * keeps the collection and file writes off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards against a second collector when onStartCommand runs again, which would write every
     * row twice; a new instance after onDestroy starts at false.
     */
    private var started = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY keeps the system from recreating the service after this stop.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Runs before anything else because a service started via startForegroundService must call
        // startForeground promptly.
        startForegroundCompat()
        DriveHub.ensureStarted(applicationContext)
        if (!started) {
            started = true
            startLogging()
        }
        // START_STICKY lets the system restart the service with a null intent, which takes this
        // same logging path.
        return START_STICKY
    }

    private fun startLogging() {
        scope.launch {
            val logger = DriveLogger.start(applicationContext)
            DriveHub.state.collect { s ->
                // Nur Zustaende mit Position werden als Zeile geschrieben.
                if (s.latDeg == null) return@collect
                val lim = s.speedLimitKmh
                // Limits outside 1 to 998 never count. With lim 50 and speed 56, 56 > 55.0 gives
                // over10 = 1, while speed 55 gives 0.
                val over10 = lim != null && lim in 1..998 && s.speedKmh > lim * 1.10
                // The 22 values follow the header column order; nulls become empty strings so the
                // column count stays fixed. Heading and accuracy are truncated to Int.
                logger.append(
                    listOf(
                        System.currentTimeMillis(),
                        s.speedKmh,
                        lim ?: "",
                        if (over10) 1 else 0,
                        s.headingDeg?.toInt() ?: "",
                        s.accuracyM?.toInt() ?: "",
                        if (s.hasFix) 1 else 0,
                        s.latDeg ?: "",
                        s.lonDeg ?: "",
                        LiveVisionState.state,
                        LiveVisionState.count,
                        LiveVisionState.latencyMs,
                        s.hazardDistanceM ?: "",
                        if (LiveObdState.connected) 1 else 0,
                        LiveObdState.rpm ?: "",
                        LiveObdState.coolantC ?: "",
                        LiveObdState.loadPct ?: "",
                        LiveObdState.throttlePct ?: "",
                        LiveObdState.fuelPct ?: "",
                        LiveObdState.intakeC ?: "",
                        LiveObdState.voltage ?: "",
                        LiveObdState.gear ?: "",
                    ).joinToString(";")
                )
            }
        }
    }

    private fun startForegroundCompat() {
        val nm = getSystemService(NotificationManager::class.java)!!
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Fahrt-Aufzeichnung", NotificationManager.IMPORTANCE_LOW)
            )
        }
        val stopPi = PendingIntent.getService(
            this, 1,
            Intent(this, DriveLogService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notif = Notification.Builder(this, CHANNEL)
            .setContentTitle("DriverHUD zeichnet auf")
            .setContentText("Fahrt-Protokoll läuft")
            .setSmallIcon(android.R.drawable.ic_menu_compass)
            .addAction(
                Notification.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel, "Beenden", stopPi
                ).build()
            )
            .setOngoing(true)
            .build()
        // From API 34 on, the location service type has to be passed explicitly.
        if (Build.VERSION.SDK_INT >= 34) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            @Suppress("DEPRECATION") startForeground(NOTIF_ID, notif)
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "drive_log"
        private const val NOTIF_ID = 42
        const val ACTION_STOP = "de.obvevan.driverhud.STOP_LOG"

        /**
         * The started service must reach startForeground, which onStartCommand handles.
         */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, DriveLogService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, DriveLogService::class.java))
        }
    }
}
