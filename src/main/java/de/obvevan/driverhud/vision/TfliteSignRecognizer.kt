package de.obvevan.driverhud.vision

import android.graphics.Bitmap

/**
 * Erkennt Verkehrsschilder im ganzen Frame und liefert das flächengrößte
 * erkannte Schild aus dem unterstützten Klassen-Subset.
 */
class TfliteSignRecognizer(private val detector: YoloDetector) : SignRecognizer {

    override fun recognize(frame: Bitmap): SpeedSign? {
        val relevant = detector.detectClasses(frame, SIGN_CLASSES, confThreshold = 0.45f)
        // The largest box wins, not the highest score. An empty detection list returns null.
        val top = relevant.maxByOrNull { it.area } ?: return null
        return when (top.classId) {
            CLS_NO_PASSING -> SpeedSign(null, true, false, top.score)               // „Überholen verboten"
            CLS_END_NO_PASSING -> SpeedSign(null, false, true, top.score)           // „Überholverbot-Ende"
            else -> LIMIT_OF[top.classId]?.let { SpeedSign(it, false, false, top.score) }  // direkter km/h-Wert
        }
    }

    override fun close() = detector.close()

    private companion object {
        const val CLS_NO_PASSING = 9        // „Überholen verboten" (im Frame erkannt)
        const val CLS_END_NO_PASSING = 41   // „Überholverbot-Ende" (im Frame erkannt)

        // Klassen-ID → Tempolimit in km/h; SIGN_CLASSES speist sich daraus.
        val LIMIT_OF = mapOf(
            0 to 20, 1 to 30, 2 to 50, 3 to 60, 4 to 70, 5 to 80, 7 to 100, 8 to 120,
        )
        // The detector filter is built from the limit keys plus the two passing classes, so adding
        // an ID to LIMIT_OF also detects it.
        val SIGN_CLASSES = LIMIT_OF.keys + setOf(CLS_NO_PASSING, CLS_END_NO_PASSING)
    }
}
