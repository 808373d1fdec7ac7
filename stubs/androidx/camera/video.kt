// Stand-in for CameraX's video capture (androidx.camera:camera-video, not served here): only what DriverHUD
// calls. With no camera bound, a recording produces no events and no file.
package androidx.camera.video

import android.content.Context
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

class Quality private constructor(val name: String) {
    companion object {
        val SD = Quality("SD")
        val HD = Quality("HD")
    }
}

class FallbackStrategy private constructor(val quality: Quality) {
    companion object {
        fun lowerQualityOrHigherThan(quality: Quality) = FallbackStrategy(quality)
    }
}

class QualitySelector private constructor(val quality: Quality, val fallback: FallbackStrategy) {
    companion object {
        fun from(quality: Quality, fallback: FallbackStrategy) = QualitySelector(quality, fallback)
    }
}

class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

open class VideoRecordEvent {
    class Start : VideoRecordEvent()
    class Finalize(val error: Int = 0) : VideoRecordEvent() {
        fun hasError() = error != 0
    }
}

class Recording {
    /**
     * Does nothing here, unlike CameraX, which ends and finalizes the recording.
     */
    fun stop() = Unit
}

class PendingRecording(val options: FileOutputOptions) {
    /**
     * Executor and listener are ignored, so no Start or Finalize event arrives, unlike CameraX,
     * which sends them to the listener.
     */
    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>) = Recording()
}

class Recorder private constructor(val qualitySelector: QualitySelector?) {
    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(options)

    class Builder {
        private var selector: QualitySelector? = null
        fun setQualitySelector(selector: QualitySelector) = apply { this.selector = selector }
        fun build() = Recorder(selector)
    }
}

class VideoCapture<T> private constructor(val output: T) : UseCase() {
    companion object {
        fun <T> withOutput(output: T) = VideoCapture(output)
    }
}
