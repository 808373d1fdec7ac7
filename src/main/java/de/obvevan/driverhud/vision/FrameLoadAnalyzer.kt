package de.obvevan.driverhud.vision

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import java.util.concurrent.atomic.AtomicLong

/**
 * DIAGNOSTISCHER Last-Analyzer.
 *
 * Er tut NICHTS fuer das HUD-Overlay oder Tempo — er erzeugt pro Frame eine
 * feste CPU-Belastung, indem er wiederholt `ByteBuffer`-Summen ueber das
 * Bild berechnet, bis [targetWorkMs] verstrichen sind. So laesst sich
 * gleiche Frame-Rate mit unterschiedlicher, fester Last vergleichen.
 */
class FrameLoadAnalyzer(private val targetWorkMs: Long = 40L) : ImageAnalysis.Analyzer {

    val frameCount = AtomicLong(0)

    @Volatile
    var lastChecksum: Long = 0L
        private set

    override fun analyze(image: ImageProxy) {
        val startNs = System.nanoTime()
        try {
            // Simulierte, KONSTANTE CPU-Last: wiederholt durch das echte
            // Bild-Buffer-Layout summieren, bis targetWorkMs verstrichen
            // sind. Das erzeugt echte, vom Scheduler messbare Last.
            val buffer = image.planes[0].buffer
            var sum = 0L
            // Time is checked only between full passes, so a frame can run past targetWorkMs by up
            // to one pass. If targetWorkMs is 0 or less, no pass runs and the sum stays 0.
            while ((System.nanoTime() - startNs) / 1_000_000 < targetWorkMs) {
                buffer.rewind()
                while (buffer.remaining() >= 4) {
                    // Bytes are signed, so the sum can be negative. The last 1 to 3 bytes of the
                    // plane are never added.
                    sum += buffer.get() + buffer.get() + buffer.get() + buffer.get()
                }
            }
            lastChecksum = sum
            frameCount.incrementAndGet()
        } finally {
            // Closing in finally releases the frame even if summing throws. CameraX delivers no
            // further frames to the analyzer until each ImageProxy is closed.
            image.close()
        }
    }
}
