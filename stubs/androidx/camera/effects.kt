// Stand-in for CameraX's OverlayEffect (androidx.camera:camera-effects, not served here): only what DriverHUD
// calls. With no camera there are no frames, so the draw listener is kept but never called.
package androidx.camera.effects

import android.graphics.Canvas
import android.os.Handler
import androidx.camera.core.CameraEffect

class Frame(val overlayCanvas: Canvas)

class OverlayEffect(
    targets: Int,
    val queueDepth: Int,
    val handler: Handler,
    val errorListener: (Throwable) -> Unit,
) : CameraEffect(targets) {
    var onDrawListener: ((Frame) -> Boolean)? = null
        private set

    fun setOnDrawListener(listener: (Frame) -> Boolean) {
        onDrawListener = listener
    }
}
