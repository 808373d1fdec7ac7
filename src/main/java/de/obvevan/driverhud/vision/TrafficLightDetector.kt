package de.obvevan.driverhud.vision

import android.graphics.Bitmap

/** Findet Ampel-Kästen im Frame. App-eigenes Interface. */
interface TrafficLightDetector {
    /**
     * @return eingrenzende Boxen der erkannten Ampel-Kästen
     */
    fun detect(frame: Bitmap): List<BBox>

    /** Modell-Eingabegröße. */
    val modelSize: Int
}
