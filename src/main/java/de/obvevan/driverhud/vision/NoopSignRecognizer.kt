package de.obvevan.driverhud.vision

import android.graphics.Bitmap

/** Fallback, wenn das Modell nicht geladen werden kann. */
class NoopSignRecognizer : SignRecognizer {
    /**
     * This always returns null, the same result as a frame with no sign.
     */
    override fun recognize(frame: Bitmap): SpeedSign? = null
    override fun close() {}
}
