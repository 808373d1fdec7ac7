package de.obvevan.driverhud.location

import android.graphics.Bitmap

/**
 * Distanz *vor* dem Fahrzeug zum erkannten Fahrzeug.
 * [create] liefert bewusst eine Implementierung ohne Erkennung.
 */
interface VehicleDetector {
    /**
     * A null result must be handled, since [create] performs no detection.
     */
    fun leadDistanceM(frame: Bitmap): Float?

    companion object {
        fun create(): VehicleDetector = NoopVehicleDetector
    }
}
