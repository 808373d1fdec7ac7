package de.obvevan.driverhud.location

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Geschwindigkeits-Fusion: GPS-Geschwindigkeiten werden gewichtet mit dem
 * bisherigen Wert gemischt, dazwischen wird die Beschleunigung aufintegriert.
 * [gpsTrust] beschreibt das Vertrauen in GPS (1.0 = nur GPS, 0.0 = GPS ignorieren).
 */
class SpeedFusion(
    private val gpsTrust: Double = 0.7,
    /** Obergrenze für den Betrag der eingerechneten Beschleunigung (m/s²). */
    private val maxAccelMs2: Double = 12.0
) {
    private var fusedMs: Double? = null
    private var lastMs: Long = 0

    val speedMs: Double get() = fusedMs ?: 0.0

    /** GPS-Messpunkt. */
    fun onGps(gpsSpeedMs: Double, nowMs: Long) {
        val cur = fusedMs
        fusedMs = if (cur == null) gpsSpeedMs.coerceAtLeast(0.0)
                  else (gpsTrust * gpsSpeedMs + (1 - gpsTrust) * cur).coerceAtLeast(0.0)
        // Integration restarts at the fix, so acceleration before it is not added again.
        lastMs = nowMs
    }

    /** Beschleunigung in m/s². Rueckgabe: aktuelle Geschwindigkeit (0.0 ohne GPS-Startwert). */
    fun onAccel(accelMs2: Double, nowMs: Long): Double {
        val cur = fusedMs ?: return 0.0
        val prev = lastMs
        // A non-positive GPS timestamp gives no time base; this sample becomes the start instead.
        if (prev <= 0) { lastMs = nowMs; return cur }
        val dt = (nowMs - prev) / 1000.0
        lastMs = nowMs
        // Equal or older timestamps add nothing but still move lastMs.
        if (dt <= 0.0) return cur
        // Sensorausreisser deckeln – sonst laeuft die Geschwindigkeit in unsinnige Werte.
        val a = accelMs2.coerceIn(-maxAccelMs2, maxAccelMs2)
        // Example: 10 m/s, 20 m/s² clamped to 12, dt 0.5 s → 16 m/s.
        fusedMs = (cur + a * dt).coerceAtLeast(0.0)
        return fusedMs!!
    }

    fun reset() {
        fusedMs = null
        lastMs = 0
    }
}
