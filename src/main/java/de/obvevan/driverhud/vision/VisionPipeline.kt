/*
 * Turns one frame into a traffic light state: detector boxes are mapped back to source pixels,
 * each crop is classified, and the most critical reading goes to the tracker, whose update result
 * becomes stableState. The tracker is updated on every frame, with null when nothing is detected.
 */
package de.obvevan.driverhud.vision

import android.graphics.Bitmap

class VisionPipeline(
    private val detector: TrafficLightDetector,
    private val classifier: TrafficLightClassifier = TrafficLightClassifier(),
    private val tracker: LightTracker = LightTracker(),
) {
    fun process(frame: Bitmap): VisionResult {
        // YOLO ophalen (gedeeld object)
        val boxes = detector.detect(frame)
        if (boxes.isEmpty()) {
            return VisionResult(
                stableState = tracker.update(null),
                detectionCount = 0,
                allStates = emptyList(),
                rawReading = null,
            )
        }

        // Classificatie per box
        val readings = boxes.map { cropAndClassify(frame, it) }
        // Red outranks everything, so one red and one green light give RED. The debug scores come
        // from this raw reading, not from the tracker output.
        val chosen = mostCritical(readings)

        val primary = BoxOps.primaryTrafficLight(boxes)
        // Without a primary box the debug text shows crop=0x0.
        val (cw, ch) = primary?.let { cropSize(frame, it) } ?: (0 to 0)
        val debugStr = "det=${boxes.size} crop=${cw}x${ch} " +
            "r=%.2f y=%.2f g=%.2f".format(
                chosen?.redScore ?: 0f, chosen?.yellowScore ?: 0f, chosen?.greenScore ?: 0f,
            )

        return VisionResult(
            stableState = tracker.update(chosen),
            detectionCount = boxes.size,
            allStates = readings.map { it.state },
            rawReading = chosen,
            debug = debugStr,
        )
    }

    /** Bronformaat (bron-pixel breedte x hoogte) voor debug/logging. */
    private fun cropSize(frame: Bitmap, box: BBox): Pair<Int, Int> {
        val lb = LetterboxTransform(frame.width, frame.height, detector.modelSize)
        val p = lb.boxToSourcePixels(box)
        return (p[2] - p[0]) to (p[3] - p[1])
    }

    private fun cropAndClassify(frame: Bitmap, box: BBox): LightReading {
        val lb = LetterboxTransform(frame.width, frame.height, detector.modelSize)
        val p = lb.boxToSourcePixels(box)
        val x = p[0]
        val y = p[1]
        // Clamping to 1 rules out zero or negative sizes. For example, a 3x10 crop passes the
        // clamp but fails the 4x8 minimum below.
        val w = (p[2] - p[0]).coerceAtLeast(1)
        val h = (p[3] - p[1]).coerceAtLeast(1)

        // TL-box te klein voor classificatie.
        if (w < 4 || h < 8) return LightReading(LightState.UNKNOWN, 0f)

        val pixels = IntArray(w * h)
        // Stride w packs the crop rows contiguously, matching the w and h passed to classify.
        frame.getPixels(pixels, 0, w, x, y, w, h)
        return classifier.classify(pixels, w, h)
    }

    private fun priorityOf(state: LightState): Int = when (state) {
        LightState.RED        -> 5
        LightState.RED_YELLOW -> 4
        LightState.YELLOW     -> 3
        LightState.GREEN      -> 2
        LightState.UNKNOWN    -> 1
    }

    /**
     * On equal priority maxByOrNull keeps the first reading. It returns null only for an empty
     * list, which process never passes.
     */
    private fun mostCritical(readings: List<LightReading>): LightReading? =
        readings.maxByOrNull { priorityOf(it.state) }

    fun reset() = tracker.reset()
}
