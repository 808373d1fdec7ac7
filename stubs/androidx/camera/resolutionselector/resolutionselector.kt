// Stand-in for CameraX's resolution selector (see stubs/androidx/camera/core.kt): only what DriverHUD calls.
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionStrategy(val boundSize: Size, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
    }
}

class ResolutionSelector private constructor(val resolutionStrategy: ResolutionStrategy?) {
    class Builder {
        private var strategy: ResolutionStrategy? = null
        fun setResolutionStrategy(strategy: ResolutionStrategy) = apply { this.strategy = strategy }
        /**
         * With no strategy set, this stub gives null, unlike CameraX's highest-available default.
         */
        fun build() = ResolutionSelector(strategy)
    }
}
