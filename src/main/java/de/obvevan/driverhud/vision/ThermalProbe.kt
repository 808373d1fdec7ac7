/*
 * Takes one best-effort snapshot of device thermal and battery state and packs it, together with
 * the caller's elapsed seconds, frame count and fps, into a ThermalSample. Each reading is taken
 * on its own and becomes null if the API level is too low or the value is unusable.
 */
package de.obvevan.driverhud.vision

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager

/**
 * Liest Thermal-Headroom + Akkutemperatur direkt.
 * Vollständig best-effort: nicht verfügbare Felder → null.
 */
class ThermalProbe(private val context: Context) {

    private val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager

    fun sample(elapsedS: Long, frames: Long, fps: Double): ThermalSample {
        val headroom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // A NaN headroom is mapped to null, so NaN never reaches the sample.
            val h = powerManager.getThermalHeadroom(10)   // 10 s voraus
            if (h.isNaN()) null else h
        } else null

        val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            powerManager.currentThermalStatus
        } else null

        // Passing a null receiver for the sticky battery broadcast only returns the last intent;
        // nothing stays registered.
        val batt = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val battTempC = batt?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1)?.let {
            if (it > 0) it / 10f else null   // Zehntel-Grad → °C
        }
        val battPct = batt?.let {
            val level = it.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = it.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // Example: level 45 and scale 50 give 45 * 100 / 50 = 90; integer division truncates.
            if (level >= 0 && scale > 0) level * 100 / scale else null
        }

        return ThermalSample(elapsedS, frames, fps, headroom, status, battTempC, battPct)
    }
}
