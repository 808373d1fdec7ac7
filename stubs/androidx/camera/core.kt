// Stand-in for CameraX (androidx.camera:camera-core), which no registry here serves. It holds only the classes
// and members DriverHUD calls so the vision code compiles and runs: it is no camera and delivers no frames.
package androidx.camera.core

import android.util.Size
import androidx.camera.core.resolutionselector.ResolutionSelector
import java.nio.ByteBuffer
import java.util.concurrent.Executor

abstract class UseCase

open class CameraEffect(val targets: Int) {
    companion object {
        const val VIDEO_CAPTURE = 2
    }
}

class CameraSelector private constructor(val lensFacing: Int) {
    companion object {
        val DEFAULT_BACK_CAMERA = CameraSelector(1)
    }
}

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val buffer: ByteBuffer
        val pixelStride: Int
        val rowStride: Int
    }

    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int
    override fun close()
}

class ImageAnalysis private constructor(val resolution: Size?) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    var analyzer: Analyzer? = null
        private set

    /**
     * The executor is ignored here, unlike CameraX, which runs the analyzer on it.
     */
    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = analyzer
    }

    class Builder {
        private var selector: ResolutionSelector? = null
        /**
         * These two setters ignore their argument, unlike CameraX, where they set backpressure and
         * output format.
         */
        fun setBackpressureStrategy(strategy: Int) = this
        fun setOutputImageFormat(format: Int) = this
        fun setResolutionSelector(selector: ResolutionSelector) = apply { this.selector = selector }
        fun build() = ImageAnalysis(selector?.resolutionStrategy?.boundSize)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}

class UseCaseGroup private constructor(val useCases: List<UseCase>, val effects: List<CameraEffect>) {
    class Builder {
        private val useCases = mutableListOf<UseCase>()
        private val effects = mutableListOf<CameraEffect>()
        fun addUseCase(useCase: UseCase) = apply { useCases += useCase }
        fun addEffect(effect: CameraEffect) = apply { effects += effect }
        fun build() = UseCaseGroup(useCases.toList(), effects.toList())
    }
}
