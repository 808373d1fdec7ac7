package de.obvevan.driverhud.vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.CompatibilityList
import org.tensorflow.lite.gpu.GpuDelegate

/**
 * De gedeelde object in model-ruimte. Draait YOLOv8 en filtert de detecties via class-id.
 */
class YoloDetector private constructor(
    private val interpreter: Interpreter,
    override val modelSize: Int,
    private val numClasses: Int,
    private val numAnchors: Int,
    private val gpuDelegate: GpuDelegate?,
) : TrafficLightDetector {

    /**
     * 4 bytes per float and 3 channels. At 320 this is 320*320*3*4 = 1,228,800 bytes.
     */
    private val inputBuffer: ByteBuffer = ByteBuffer
        .allocateDirect(modelSize * modelSize * 3 * 4)
        .order(ByteOrder.nativeOrder())

    /**
     * Output shape is [1][numClasses + 4][numAnchors]: four box rows, then one score row per
     * class. With the defaults this is [1][84][2100].
     */
    private val outputArray: Array<Array<FloatArray>> =
        Array(1) { Array(numClasses + 4) { FloatArray(numAnchors) } }

    /**
     * These buffers are reused on every call, so calls must not run concurrently on one detector.
     */
    private val letterboxBitmap = Bitmap.createBitmap(modelSize, modelSize, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(letterboxBitmap)
    private val padPaint = Paint().apply { color = Color.rgb(114, 114, 114) }
    private val pixelBuf = IntArray(modelSize * modelSize)

    // Interfacemethode: levert alleen traffic lights.
    override fun detect(frame: Bitmap): List<BBox> = detectTrafficLights(frame)

    /**
     * Voorkeursklassen voor de TrafficLightsFeature: detecteer alleen traffic lights
     * (class 9), lage drempel (0.22).
     */
    fun detectTrafficLights(frame: Bitmap, confThreshold: Float = 0.22f): List<BBox> {
        // Each detect variant runs a full inference. Asking for lights and vehicles on one frame
        // costs two runs.
        val raw = inferFlat(frame)
        val dets = BoxOps.decodeYolov8(raw, numClasses, numAnchors, confThreshold, setOf(BoxOps.COCO_TRAFFIC_LIGHT))
        return BoxOps.nms(dets)
    }

    /**
     * Voorkeursklassen voor de VehicleDetectionFeature: detecteer de klassen uit
     * BoxOps.COCO_VEHICLES.
     */
    fun detectVehicles(frame: Bitmap, confThreshold: Float = 0.30f): List<BBox> {
        val raw = inferFlat(frame)
        val dets = BoxOps.decodeYolov8(raw, numClasses, numAnchors, confThreshold, BoxOps.COCO_VEHICLES)
        return BoxOps.nms(dets)
    }

    /** Generieke variant: detecteer de opgegeven klassen. */
    fun detectClasses(frame: Bitmap, keep: Set<Int>, confThreshold: Float = 0.30f): List<BBox> {
        val raw = inferFlat(frame)
        val dets = BoxOps.decodeYolov8(raw, numClasses, numAnchors, confThreshold, keep)
        return BoxOps.nms(dets)
    }

    /** Gedeelde inferentie: draait YOLOv8 en geeft het platte output-array terug. */
    private fun inferFlat(frame: Bitmap): FloatArray {
        val lb = LetterboxTransform(frame.width, frame.height, modelSize)
        drawLetterboxed(frame, lb)
        fillInput(letterboxBitmap)
        interpreter.run(inputBuffer, outputArray)
        // Flattens the output row by row. The value of row r for anchor a lands at r*numAnchors +
        // a. For example, class 9 at anchor 5 is at (4+9)*2100 + 5 = 27305.
        return FloatArray((numClasses + 4) * numAnchors).also { flat ->
            val row = outputArray[0]
            for (r in 0 until numClasses + 4) {
                System.arraycopy(row[r], 0, flat, r * numAnchors, numAnchors)
            }
        }
    }

    // --- Intern: preprocessing ---

    private fun drawLetterboxed(frame: Bitmap, t: LetterboxTransform) {
        // Vul pad-zones met grijs (114,114,114 — standaard YOLO pad-kleur)
        canvas.drawRect(0f, 0f, modelSize.toFloat(), modelSize.toFloat(), padPaint)
        val dst = Rect(
            t.padX.toInt(), t.padY.toInt(),
            (t.padX + t.scaledW).toInt(), (t.padY + t.scaledH).toInt(),
        )
        // A null source rect scales the whole frame into dst. Pad offsets are truncated to whole
        // pixels.
        canvas.drawBitmap(frame, null, dst, null)
    }

    // Pixel normaliseren naar [0,1] float.
    private fun fillInput(bmp: Bitmap) {
        // Rewound before writing and again after, so the interpreter reads from position 0.
        inputBuffer.rewind()
        bmp.getPixels(pixelBuf, 0, modelSize, 0, 0, modelSize, modelSize)
        for (px in pixelBuf) {
            // The packed ARGB int is split into R, G, B order. Alpha is dropped.
            inputBuffer.putFloat(((px shr 16) and 0xFF) / 255f) // R
            inputBuffer.putFloat(((px shr 8)  and 0xFF) / 255f) // G
            inputBuffer.putFloat(( px         and 0xFF) / 255f) // B
        }
        inputBuffer.rewind()
    }

    fun close() {
        interpreter.close()
        gpuDelegate?.close()
    }

    companion object {
        /**
         * Laad het YOLOv8-model uit de assets als gedeelde detector.
         *
         * Met useGpu wordt de GPU-delegate gebruikt als het toestel die ondersteunt;
         * anders draait het model op de CPU met 4 threads.
         */
        fun fromAsset(
            context: Context,
            assetName: String = "yolov8n_320_float16.tflite",
            modelSize: Int = 320,
            numClasses: Int = 80,
            numAnchors: Int = 2100,
            useGpu: Boolean = false,
        ): YoloDetector {
            val buffer = loadModelFile(context, assetName)

            // Falls back to the CPU when the device is unsupported or the GPU setup throws.
            if (useGpu) {
                try {
                    val compat = CompatibilityList()
                    if (compat.isDelegateSupportedOnThisDevice) {
                        val gpu = GpuDelegate()
                        val opts = Interpreter.Options().addDelegate(gpu)
                        // A delegate that fails to build the interpreter is released before the CPU fallback.
                        return runCatching { YoloDetector(Interpreter(buffer, opts), modelSize, numClasses, numAnchors, gpu) }
                            .onFailure { gpu.close() }.getOrThrow()
                    }
                } catch (_: Throwable) { /* fall through to CPU */ }
            }

            val opts = Interpreter.Options().apply { setNumThreads(4) }
            return YoloDetector(Interpreter(buffer, opts), modelSize, numClasses, numAnchors, null)
        }

        private fun loadModelFile(context: Context, assetName: String): MappedByteBuffer {
            // openFd only works for assets stored uncompressed. The mapping stays valid after the
            // stream is closed.
            context.assets.openFd(assetName).use { fd ->
                FileInputStream(fd.fileDescriptor).use { stream ->
                    return stream.channel.map(
                        FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength,
                    )
                }
            }
        }
    }
}
