/*
 * Checks the traffic-light vision chain without a real model. A fake detector returns fixed boxes
 * over a synthetic frame. Pixel arrays test the colour classifier, and the LightTracker's
 * confirmation and hold rules are checked on their own. YOLOv8 output decoding, NMS, lead-vehicle
 * selection and distance, and letterbox mapping are tested on hand-built values.
 */
package de.obvevan.driverhud.vision

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VisionTest {
    /** Ampel-Kasten: oberes Drittel rot, Rest dunkel. */
    private fun redLightPixels(w: Int, h: Int) =
        IntArray(w * h) { i -> if (i / w < h / 3) Color.rgb(230, 20, 20) else Color.rgb(20, 20, 20) }

    @Test
    fun pipelineConfirmsARedLightAfterThreeFramesAndDropsItAfterMisses() {
        val frame = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888)
        // This paints a 20×60 patch at x 150..169, y 130..189. Its top third is red, since row i /
        // w < h / 3. The box centred at 160,160 with size 20×60 covers exactly this patch.
        frame.setPixels(redLightPixels(20, 60), 0, 20, 150, 130, 20, 60)
        var boxes = listOf(BBox(160f / 320, 160f / 320, 20f / 320, 60f / 320, 0.9f, 9))
        val pipeline = VisionPipeline(object : TrafficLightDetector {
            override fun detect(frame: Bitmap) = boxes
            override val modelSize = 320
        })
        // A light needs three frames in a row before the stable state turns RED.
        val states = List(3) { pipeline.process(frame).stableState }
        assertEquals(listOf(LightState.UNKNOWN, LightState.UNKNOWN, LightState.RED), states)
        assertEquals(LightState.RED, pipeline.process(frame).rawReading?.state)
        boxes = emptyList()
        // After the boxes vanish, RED is held through five misses and dropped on the sixth.
        repeat(5) { assertEquals(LightState.RED, pipeline.process(frame).stableState) }
        assertEquals(LightState.UNKNOWN, pipeline.process(frame).stableState)
    }

    @Test
    fun classifierReadsEachLampThird() {
        val c = TrafficLightClassifier()
        // A 10×30 crop gives lamp thirds of ten rows each. Red in the top third reads RED, and
        // adding yellow in the middle third reads RED_YELLOW.
        assertEquals(LightState.RED, c.classify(redLightPixels(10, 30), 10, 30).state)
        val redYellow = IntArray(300) { i ->
            when (i / 10) { in 0..9 -> Color.rgb(230, 20, 20); in 10..19 -> Color.rgb(240, 200, 20); else -> Color.BLACK }
        }
        assertEquals(LightState.RED_YELLOW, c.classify(redYellow, 10, 30).state)
        val green = IntArray(300) { i -> if (i / 10 >= 20) Color.rgb(20, 220, 90) else Color.BLACK }
        assertEquals(LightState.GREEN, c.classify(green, 10, 30).state)
        // An all-zero 10×2 array has no lit third and reads UNKNOWN.
        assertEquals(LightState.UNKNOWN, c.classify(IntArray(20), 10, 2).state)
    }

    @Test
    fun trackerNeedsConfirmationButKeepsTheStableStateThroughOneOddFrame() {
        val t = LightTracker()
        val red = LightReading(LightState.RED, 0.5f)
        repeat(3) { t.update(red) }
        // One GREEN reading after three REDs does not switch the stable state.
        assertEquals(LightState.RED, t.update(LightReading(LightState.GREEN, 0.5f)))
        assertEquals(LightState.RED, t.update(red))
        // Confidence 0.05 counts as a miss, not as a vote for GREEN.
        assertEquals(LightState.RED, t.update(LightReading(LightState.GREEN, 0.05f))) // too weak: a miss
    }

    @Test
    fun yoloDecodeKeepsBestClassAboveThresholdAndNmsDropsOverlaps() {
        val anchors = 3
        val classes = 10
        // The output is channel-major: channel c of anchor a sits at c * anchors + a. Four box
        // channels come first, then one score per class.
        val out = FloatArray((4 + classes) * anchors)
        fun put(a: Int, cx: Float, cy: Float, w: Float, h: Float, cls: Int, score: Float) {
            out[a] = cx; out[anchors + a] = cy; out[2 * anchors + a] = w; out[3 * anchors + a] = h
            out[(4 + cls) * anchors + a] = score
        }
        put(0, 0.5f, 0.5f, 0.1f, 0.2f, 9, 0.8f)
        put(1, 0.51f, 0.5f, 0.1f, 0.2f, 9, 0.6f)   // overlaps anchor 0
        put(2, 0.2f, 0.2f, 0.1f, 0.1f, 2, 0.25f)   // below threshold
        // Anchor 2 falls below the 0.30 threshold, leaving two detections.
        val dets = BoxOps.decodeYolov8(out, classes, anchors, 0.30f, setOf(9))
        assertEquals(2, dets.size)
        // The two boxes overlap with an IoU of about 0.018 / 0.022 ≈ 0.82, so only the 0.8 box
        // remains.
        val kept = BoxOps.nms(dets)
        assertEquals(listOf(0.8f), kept.map { it.score })
        val side = BBox(0.1f, 0.5f, 0.5f, 0.5f, 0.9f, 2)
        // The box centred at x 0.5 is chosen over the wider box at the left edge.
        val lead = BoxOps.leadVehicle(listOf(side, BBox(0.5f, 0.6f, 0.3f, 0.2f, 0.5f, 2)))!!
        assertEquals(16f, VehicleDistance.distanceM(lead.h, 0.5f)!!, 1e-4f)
    }

    @Test
    fun letterboxMapsModelBoxesBackToSourcePixels() {
        // Scaling 1280×720 into 320 gives 320×180. (320 − 180) / 2 = 70 px of padding above and
        // below.
        val lb = LetterboxTransform(1280, 720, 320)
        assertEquals(70f, lb.padY)
        // model box covering the image area minus the padding → whole source frame
        val box = BBox(0.5f, 0.5f, 1f, 180f / 320, 1f, 9)
        // A box spanning only the content rows, 180 of 320, maps back to the whole source frame.
        assertArrayEquals(intArrayOf(0, 0, 1280, 720), lb.boxToSourcePixels(box))
    }
}
