package de.obvevan.driverhud.location

import android.graphics.Bitmap

/** Platzhalter ohne Modell: keine Detektionen. */
internal object NoopVehicleDetector : VehicleDetector {
    /**
     * Always null, so no lead vehicle is reported for any frame.
     */
    override fun leadDistanceM(frame: Bitmap): Float? = null
}
