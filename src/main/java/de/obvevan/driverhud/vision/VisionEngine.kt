package de.obvevan.driverhud.vision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.util.Size
import androidx.camera.core.CameraEffect
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.effects.OverlayEffect
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * CameraX-Binding für die Ampel-Erkennung. Die Analyse läuft auf einem dedizierten Thread;
 * erkannte Zustände werden als StateFlow bereitgestellt.
 */
class VisionEngine(context: Context) {

    private val appContext = context.applicationContext
    /**
     * With one thread, analyze() never runs concurrently. That is why vehicleTick, inferences and
     * lastLogMs can be plain fields.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val gate = FrameGate(3)
    private val pipeline: VisionPipeline?
    private var detector: YoloDetector? = null
    private val signRecognizer = SignRecognizer.create(appContext)
    /**
     * The field is written on the analysis thread and read through averageLatencyMs from other
     * threads.
     */
    @Volatile
    private var avgLatencyMs = 0.0
    private var inferences = 0L

    // Dashcam-Recorder (CameraX-VideoCapture).
    private val dashcam = DashcamRecorder(appContext)
    private var dashcamRunning = false

    /**
     * OverlayEffect: zeichnet die OSD-Telemetrie direkt in den Video-Stream der Dashcam
     * → eingebettet in jeden Clip. Gezeichnet wird auf einem eigenen Thread.
     */
    private val overlayThread = HandlerThread("dh-overlay").apply { start() }
    private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; isFakeBoldText = true
    }
    private val overlayBg = Paint().apply { color = 0x99000000.toInt() }
    private val overlayTimeFmt = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY)
    /**
     * The effect is built lazily, only on the first bind attempt that uses the overlay.
     */
    private val overlayEffect: OverlayEffect by lazy {
        OverlayEffect(
            CameraEffect.VIDEO_CAPTURE,
            0,
            Handler(overlayThread.looper),
            { _ -> }, // errorListener: Fehler werden ignoriert
        ).also { effect ->
            effect.setOnDrawListener { frame ->
                val c: Canvas = frame.overlayCanvas
                // Every frame starts transparent. With telemetry off, nothing is drawn into the
                // clip.
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                if (OverlayTelemetry.enabled) drawTelemetry(c)
                true // Overlay für diesen Frame übernehmen
            }
        }
    }

    init {
        pipeline = runCatching {
            detector = YoloDetector.fromAsset(appContext)
            VisionPipeline(detector!!)
        }.getOrNull() // Modell nicht ladbar → CV inaktiv, App läuft ohne Ampel-Assist weiter
    }

    /**
     * This is false when the model or pipeline failed to load. In that case bind() returns without
     * touching the camera.
     */
    val available get() = pipeline != null
    /** Ø Inferenzzeit in ms. */
    val averageLatencyMs get() = avgLatencyMs

    private val _state = MutableStateFlow(VisionResult(LightState.UNKNOWN, 0, emptyList(), null))
    val state: StateFlow<VisionResult> = _state.asStateFlow()

    private val _signState = MutableStateFlow<SpeedSign?>(null)
    /** Zuletzt erkanntes Geschwindigkeitslimit (null = keines). */
    val signState: StateFlow<SpeedSign?> = _signState.asStateFlow()

    /** Distanz zum Führungsfahrzeug in m (null = keines im Straßenbereich). */
    private val _vehicleState = MutableStateFlow<Float?>(null)
    val vehicleState: StateFlow<Float?> = _vehicleState.asStateFlow()
    // Fahrzeug-Inferenz nur jeden 2. Frame (Ampel hat Vorrang).
    private var vehicleTick = 0

    /**
     * Bindet die Kamera an den Lifecycle und startet die Analyse. Bevorzugt eine KOMBINIERTE
     * Bindung (Ampel-CV + Dashcam-Recording in einer UseCaseGroup); schlägt das fehl, fällt es
     * auf reine CV ohne Aufnahme zurück — die Warn-Pipeline muss IMMER laufen, Dashcam ist Zusatz.
     */
    fun bind(owner: LifecycleOwner) {
        val pl = pipeline ?: return // kein CV-Modell → nichts zu binden
        val future = ProcessCameraProvider.getInstance(appContext)
        future.addListener({
            // Binden darf NIE die App killen. Jeder Fehler hier
            // (CameraX/Kombi nicht unterstützt, keine Kamera etc.) lässt die UI trotzdem stehen.
            runCatching {
                val provider = future.get()
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    // RGBA → Bitmap einfach kopierbar
                    .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                    // 1280×720 liefert schärfere Ausschnitte für die ROI-Crops.
                    .setResolutionSelector(
                        ResolutionSelector.Builder()
                            .setResolutionStrategy(
                                ResolutionStrategy(
                                    Size(1280, 720),
                                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                                )
                            ).build()
                    )
                    .build()
                analysis.setAnalyzer(executor) { proxy -> analyze(proxy, pl) }

                // 1) bevorzugt: Ampel-CV + Recording in einer UseCaseGroup, bevorzugt mit OSD-Effekt
                //    (Telemetrie direkt in den Clip eingebrannt). Wenn der Effekt mit Kombi+Recording
                //    nicht kompatibel ist, nicht gleich die Kombi aufgeben, sondern erst ohne den
                //    Effekt binden.
                val bound = bindGroup(analysis, provider, owner, withOverlay = true)
                    || bindGroup(analysis, provider, owner, withOverlay = false)
                // The recorder is started only after a group that contains videoCapture has
                // actually been bound.
                if (bound) {
                    dashcam.start(); dashcamRunning = true
                    return@addListener // Aufnahme läuft
                }
                // This clears whatever a failed group attempt left bound before the analysis-only
                // binding.
                runCatching { provider.unbindAll() }
                // 2) Fallback: nur Ampel-CV (keine Aufnahme).
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
                android.util.Log.w(
                    TAG,
                    "Dashcam+CV nicht kombinierbar — nur Ampel-CV gebunden",
                )
            }
        }, ContextCompat.getMainExecutor(appContext))
    }

    /**
     * Bindet [analysis] + [DashcamRecorder.videoCapture] (optional mit OSD-Effekt) als UseCaseGroup
     * an die Rückkamera, nachdem alle bisherigen Bindungen gelöst wurden. true bei Erfolg.
     */
    private fun bindGroup(
        analysis: ImageAnalysis,
        provider: ProcessCameraProvider,
        owner: LifecycleOwner,
        withOverlay: Boolean,
    ): Boolean = runCatching {
        // Each attempt starts from an empty binding, so the second bindGroup call doesn't collide
        // with what the first one left behind.
        runCatching { provider.unbindAll() }
        // Analyse, Aufnahme und optional der OSD-Effekt.
        val group = UseCaseGroup.Builder().apply {
            addUseCase(analysis)
            addUseCase(dashcam.videoCapture)
            if (withOverlay) addEffect(overlayEffect)
        }.build()
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, group)
        true
    }.getOrDefault(false)

    private fun analyze(image: ImageProxy, pl: VisionPipeline) {
        try {
            if (gate.shouldRun()) {
                val bmp = toBitmapRgba(image)
                val roi = cropRoi(bmp)
                // Vehicle nur jeden 2. Frame (Ampel hat Vorrang).
                val road = if (++vehicleTick % 2 == 0) cropRoad(bmp) else null
                // createBitmap can hand back the source itself when the crop covers all of it, so
                // bmp is freed only if roi is a separate bitmap. road has to be cut before this
                // line, because it reads from bmp.
                if (roi !== bmp) bmp.recycle()
                val t0 = SystemClock.elapsedRealtime()
                val r = pl.process(roi)
                val latencyMs = SystemClock.elapsedRealtime() - t0
                // Schilderkennung auf demselben ROI; nur bei erkanntem Schild Logcat (sonst kein Spam).
                val sign = signRecognizer.recognize(roi)
                // This is overwritten on every gated frame, so it goes back to null as soon as a
                // frame shows no sign.
                _signState.value = sign
                if (sign != null) android.util.Log.d(TAG, "SCHILD erkannt: $sign")
                roi.recycle()
                _state.value = r
                // Abstand zum Führungsfahrzeug aus dem Straßenbereich (Bbox-Höhe → Distanz).
                if (road != null) {
                    // A failed detection becomes an empty list, so the distance falls back to
                    // null.
                    val boxes = detector?.let { d -> runCatching { d.detectVehicles(road) }.getOrNull() }
                        ?: emptyList()
                    _vehicleState.value =
                        BoxOps.leadVehicle(boxes)
                            ?.let { VehicleDistance.distanceM(it.h, ROAD_ROI_H) }
                    road.recycle()
                }
                inferences++
                // laufender Mittelwert über alle Inferenzen
                avgLatencyMs += (latencyMs - avgLatencyMs) / inferences
                gate.adaptToLatency(avgLatencyMs) // Frame-Rate an die Latenz anpassen
                // Diagnose → logcat, gedrosselt auf ~1 Hz.
                val now = SystemClock.elapsedRealtime()
                // lastLogMs starts at 0, so the first processed frame always logs.
                if (now - lastLogMs >= 1000L) {
                    lastLogMs = now
                    val avgStr = "%.1f".format(avgLatencyMs)
                    val dist = _vehicleState.value
                    android.util.Log.d(
                        TAG,
                        "lat=" + latencyMs + "ms avg=" + avgStr + "ms state=" + r.stableState + " " +
                            "${r.debug ?: "det=0"}" + " veh=" + (if (dist != null) "%.0fm".format(
                                dist
                            ) else "-") +
                            " sign=" + (_signState.value ?: "-")
                    )
                }
            }
        } catch (t: Throwable) {
            // niemals durchreichen: sonst stirbt der Analyzer-Thread bzw. der Prozess.
            // A failed frame leaves no result, so the last ones are not shown as current.
            android.util.Log.w(TAG, "Analyse fehlgeschlagen", t)
            _state.value = VisionResult(LightState.UNKNOWN, 0, emptyList(), null)
            _signState.value = null
            _vehicleState.value = null
        }
        // This sits outside the try so every frame is released, even after an exception. With
        // KEEP_ONLY_LATEST, an unclosed proxy stops new frames from arriving.
        image.close() // Frame immer freigeben
    }

    private var lastLogMs = 0L

    /** Straßenbereich (x 0.1–0.9, y 0.35–0.95). */
    private fun cropRoad(src: Bitmap): Bitmap {
        // x is capped at width−16, so the range for w below always has room for at least 16 px.
        // For 1280×720 this gives x=128, w=1024, y=252, h=432.
        val x = (ROAD_X * src.width).toInt().coerceIn(0, src.width - 16)
        val w = (ROAD_W * src.width).toInt().coerceIn(16, src.width - x)
        val y = (ROAD_TOP * src.height).toInt().coerceIn(0, src.height - 16)
        val h = (ROAD_ROI_H * src.height).toInt().coerceIn(16, src.height - y)
        return Bitmap.createBitmap(src, x, y, w, h)
    }

    /** Mittiger Fokus (x 0.2–0.8, y 0.03–0.63). */
    private fun cropRoi(src: Bitmap): Bitmap {
        val w = (ROI_W * src.width).toInt().coerceAtLeast(16)  // zentriert
        val h = (ROI_H * src.height).toInt().coerceAtLeast(16)
        val x = (src.width - w) / 2
        // For 1280×720 this gives w=768, h=432, x=256, y=21. y is clamped so the crop never runs
        // past the bottom edge.
        val y = (ROI_TOP * src.height).toInt().coerceIn(0, src.height - h)
        return Bitmap.createBitmap(src, x, y, w, h)
    }

    /**
     * RGBA_8888-ImageProxy → Bitmap. Liest Plane 0 inklusive Stride-Padding und schneidet
     * das Padding danach auf die echte Bildbreite ab.
     */
    private fun toBitmapRgba(image: ImageProxy): Bitmap {
        val plane = image.planes[0]
        val pixelStride = plane.pixelStride // üblich 4 für RGBA
        val rowStride = plane.rowStride
        // The bitmap is as wide as a full buffer row, padding included, so copyPixelsFromBuffer
        // lines up row for row. For example, rowStride 5184 and pixelStride 4 give 1296 px, which
        // is then cut to 1280.
        val storedWidth = rowStride / pixelStride // inkl. Padding
        var bitmap = Bitmap.createBitmap(storedWidth, image.height, Bitmap.Config.ARGB_8888)
        bitmap.copyPixelsFromBuffer(plane.buffer)
        // The crop only happens when rows carry padding. Otherwise the copied bitmap is returned
        // as is.
        if (bitmap.width != image.width) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, image.width, image.height)
        }
        return bitmap
    }

    /** Speichert einen Dashcam-Clip, sofern die Aufnahme läuft. */
    fun triggerDashcam(reason: String) {
        if (dashcamRunning) dashcam.triggerClip(reason)
    }

    /**
     * Each release step is wrapped separately so that one failure doesn't skip the others.
     */
    fun close() {
        runCatching { dashcam.stop() }
        executor.shutdown()
        // A frame still being analyzed finishes before the detector and recognizer close.
        runCatching { executor.awaitTermination(2, TimeUnit.SECONDS) }
        detector?.close()
        runCatching { signRecognizer.close() }
        runCatching { overlayThread.quitSafely() }
    }

    // ───────────────────── OSD-Telemetrie in den Dashcam-Clip ─────────────────────

    private fun drawTelemetry(c: Canvas) {
        val w = c.width.toFloat()
        val h = c.height.toFloat()
        if (w <= 0f || h <= 0f) return
        // Sizes scale with canvas height. At 720 px: text 32.4, padding 18, band 87.5 px high,
        // covering 62 % of the width.
        val textPx = h * 0.045f
        val pad = h * 0.025f
        val bandH = textPx * 2.7f
        // unten links: Tempo + Gang + (falls vorhanden) Limit
        c.drawRect(0f, h - bandH, w * 0.62f, h, overlayBg)
        val speedLine = buildString {
            append("${OverlayTelemetry.speedKmh} km/h")
            if (OverlayTelemetry.speedIsObd) append(" (OBD)")
            OverlayTelemetry.gear?.let { append("  ·  Gang $it") }
            // The limit is shown only for values 1 to 998. Anything else is left out.
            OverlayTelemetry.limitKmh?.takeIf { it in 1..998 }?.let { append("  ·  Limit $it") }
        }
        overlayPaint.textSize = textPx
        c.drawText(speedLine, pad, h - bandH + textPx * 1.15f, overlayPaint)
        overlayPaint.textSize = textPx * 0.8f
        c.drawText(overlayTimeFmt.format(Date()), pad, h - pad, overlayPaint)
    }

    private companion object {
        private const val TAG = "VisionEngine"

        // Fokus-ROI — muss 1:1 mit cropRoi() übereinstimmen
        private const val ROI_TOP = 0.03f
        private const val ROI_W = 0.6f
        private const val ROI_H = 0.6f

        // Straßen-ROI (auch für die Distanz-Skalierung)
        private const val ROAD_TOP = 0.35f
        private const val ROAD_W = 0.8f
        /**
         * This is used both as the height of the road crop and as the scale for distanceM, so
         * changing it affects both.
         */
        private const val ROAD_ROI_H = 0.6f
        private const val ROAD_X = 0.1f
    }
}
