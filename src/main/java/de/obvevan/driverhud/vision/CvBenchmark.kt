package de.obvevan.driverhud.vision

import android.content.Context
import android.graphics.Bitmap
import android.os.SystemClock

/**
 * CV-Inferenz-Benchmark: misst die Laufzeit des YoloDetector.
 * Ein Durchschnitt über [PRO_MAX_AVG_MS] gilt als nicht bestanden.
 */
object CvBenchmark {

    data class Result(
        val avgMs: Long,
        val minMs: Long,
        val maxMs: Long,
        val passed: Boolean
    )

    const val PRO_MAX_AVG_MS = 150L

    /**
     * Führt N Inferenzen eines synthetischen 1280×720-Bitmaps aus und gibt
     * Avg/Min/Max zurück. Für erste Schätzung ohne Kameraeinsatz.
     */
    fun run(context: Context, iterations: Int = 20, warmup: Int = 5): Result {
        // The detector is closed in finally, so it is released even if a detection throws.
        val detector = YoloDetector.fromAsset(context)
        return try {
            val bmp = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)

            // Warmup: nicht mitzählen.
            repeat(warmup) { detector.detect(bmp) }

            var total = 0L
            // Starting at Long.MAX_VALUE means the first measured run always sets the minimum.
            var min = Long.MAX_VALUE
            var max = 0L
            repeat(iterations) {
                val start = SystemClock.elapsedRealtime()
                detector.detect(bmp)
                // elapsedRealtime counts in milliseconds, so a run under 1 ms measures as 0.
                val dt = SystemClock.elapsedRealtime() - start
                total += dt
                if (dt < min) min = dt
                if (dt > max) max = dt
            }
            bmp.recycle()
            // Integer division truncates. For example, 3010 ms over 20 runs gives 150, which still
            // passes.
            val avg = total / iterations
            Result(avg, min, max, passed = avg <= PRO_MAX_AVG_MS)
        } finally {
            detector.close()
        }
    }
}
