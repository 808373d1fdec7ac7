package de.obvevan.driverhud.vision

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.collections.ArrayDeque

/**
 * Dashcam mit Ringpuffer:
 *  - Fortlaufendes Aufzeichnen in kurzen Segmenten; nur die letzten
 *    keepSegments Segmente bleiben erhalten, ältere werden gelöscht.
 *  - Bei [triggerClip] werden die bis dahin vorhandenen Segmente sowie alle
 *    weiteren bis futureMs Millisekunden als separater Vorfall-Clip kopiert und
 *    bleiben (werden nicht zurückgerollt).
 */
class DashcamRecorder(
    context: Context,
    private val segmentMs: Long = 10_000L,
    private val keepSegments: Int = 4,
    private val futureMs: Long = 20_000L
) {
    companion object { private const val TAG = "DashcamRecorder" }

    private val appContext = context.applicationContext
    /**
     * Segments are kept in app-specific external storage. The incident root is created per clip in
     * triggerClip.
     */
    private val dir = File(appContext.getExternalFilesDir(null), "dashcam").apply { mkdirs() }
    private val incidentsRoot =
        File(appContext.getExternalFilesDir(null), "incidents")
    private val main = Handler(Looper.getMainLooper())

    private val recorder: Recorder = Recorder.Builder()
        .setQualitySelector(
            QualitySelector.from(
                Quality.HD,
                FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
            )
        )
        .build()

    /** Anzuhängen per CameraX. */
    val videoCapture: VideoCapture<Recorder> = VideoCapture.withOutput(recorder)

    /**
     * running is checked on every Finalize. stop() clears it so no follow-up segment is chained.
     */
    private var running = false
    private var recording: Recording? = null
    private val segments = ArrayDeque<File>()

    private var incidentDir: File? = null
    private var incidentUntil: Long = 0L

    fun start() {
        if (running) return
        running = true
        startSegment()
    }

    fun stop() {
        running = false
        // A pending segment stop or restart belongs to the stopped chain.
        main.removeCallbacksAndMessages(null)
        // Failures while stopping are ignored.
        runCatching { recording?.stop() }
        recording = null
    }

    /** Markiert den aktuellen Puffer + nachfolgende Segmente als Vorfall. */
    fun triggerClip(reason: String) {
        // Only one incident runs at a time. Later triggers are ignored until a segment finishes
        // after incidentUntil.
        if (incidentDir != null) return // schon ein Vorfall aktiv
        val ts = System.currentTimeMillis()
        val d = File(incidentsRoot, "clip_$ts").apply { mkdirs() }
        incidentDir = d
        // Segments that finish before ts + futureMs are also copied. With the defaults, that is 20
        // s after the trigger.
        incidentUntil = ts + futureMs
        runCatching { File(d, "reason.txt").writeText(reason) }
        // Bereits fertige Segmente sofort in den Vorfall kopieren
        segments.toList().forEach { copyToIncident(it, d) }
        Log.d(TAG, "Vorfall-Clip gestartet: ${d.name} (Puffer=${segments.size})")
    }

    private fun startSegment() {
        if (!running) return
        val out = File(dir, "seg_${System.currentTimeMillis()}.mp4")
        val opts = FileOutputOptions.Builder(out).build()
        recording = recorder.prepareRecording(appContext, opts)
            .start(ContextCompat.getMainExecutor(appContext)) { ev ->
                when (ev) {
                    is VideoRecordEvent.Start ->
                        // Segment nach segmentMs abbrechen
                        main.postDelayed({ runCatching { recording?.stop() } }, segmentMs)
                    is VideoRecordEvent.Finalize -> {
                        // This segment's pending stop must not cut short the next one.
                        main.removeCallbacksAndMessages(null)
                        onSegmentDone(out)
                        // The next segment is chained from Finalize, so segments never overlap.
                        // startSegment returns early once running is false, which ends the chain.
                        // After a failed segment (e.g. camera inactive) it waits one segment length,
                        // so a failure that repeats at once does not spin the main thread.
                        if (ev.hasError()) main.postDelayed({ startSegment() }, segmentMs)
                        else startSegment() // Anschluss-Segment
                    }
                    else -> Unit
                }
            }
    }

    private fun onSegmentDone(file: File) {
        // A missing or empty output is deleted and does not count toward the ring.
        if (!file.exists() || file.length() == 0L) { file.delete(); return }
        segments.addLast(file)
        // Noch im Vorfall-Fenster? → in den Incident-Ordner mitkopieren
        if (System.currentTimeMillis() < incidentUntil) {
            incidentDir?.let { copyToIncident(file, it) }
        } else if (incidentDir != null) {
            // The incident closes only when the first segment finishes past the window.
            incidentDir = null // Vorfall abgeschlossen
        }
        // Ring: älteste löschen
        while (segments.size > keepSegments) {
            // At most keepSegments files are kept. For example, 4 segments of 10,000 ms each give
            // about 40 s of history.
            runCatching { segments.removeFirst().delete() }
        }
    }

    private fun copyToIncident(src: File, dest: File) {
        // Each copy runs on its own thread, so the main-thread callback is not blocked. Overwrite
        // is set, so copying the same segment again replaces the file.
        Thread {
            runCatching { src.copyTo(File(dest, src.name), true) }
                .onFailure { Log.w(TAG, "Vorfall-Kopie fehlgeschlagen: ${src.name}", it) }
        }.start()
    }
}
