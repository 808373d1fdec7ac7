// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle, not served here): only what
// DriverHUD calls. This host has no camera, so binding fails the way CameraX fails on a device without one.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Any =
        throw IllegalArgumentException("No available camera can be found")

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, group: UseCaseGroup): Any =
        throw IllegalArgumentException("No available camera can be found")

    fun unbindAll() = Unit

    companion object {
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider()) }
    }
}
