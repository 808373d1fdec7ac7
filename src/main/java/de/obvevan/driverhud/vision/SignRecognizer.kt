package de.obvevan.driverhud.vision

import android.content.Context
import android.graphics.Bitmap

/**
 * Erkennt Verkehrsschilder in einem Kamerabild. [create] faellt auf
 * [NoopSignRecognizer] zurueck, wenn das Modell nicht geladen werden kann.
 */
interface SignRecognizer {
    fun close()

    fun recognize(frame: Bitmap): SpeedSign?

    companion object {
        // Any Throwable from loading or construction yields the no-op recognizer, so a missing
        // model does not make create throw.
        fun create(context: Context): SignRecognizer = try {
            TfliteSignRecognizer(YoloDetector.fromAsset(
                context,
                "sign_gtsdb_320_float16.tflite",
                modelSize = 320,
                numClasses = 43,
                numAnchors = 2100,
            ))
        } catch (t: Throwable) {
            NoopSignRecognizer()
        }
    }
}
