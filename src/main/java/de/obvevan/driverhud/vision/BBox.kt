/*
 * Holds a detection box in center-and-size form, derives its edges and area on demand, and rates
 * its overlap with another box as intersection over union.
 */
package de.obvevan.driverhud.vision

import kotlin.math.max
import kotlin.math.min

/**
 * Bounding Box: (cx, cy) = Mittelpunkt, w/h = Breite/Höhe.
 */
data class BBox(
    val cx: Float,
    val cy: Float,
    val w: Float,
    val h: Float,
    val score: Float,
    val classId: Int
) {
    val left: Float get() = cx - w / 2f
    val top: Float get() = cy - h / 2f
    val right: Float get() = cx + w / 2f
    val bottom: Float get() = cy + h / 2f
    val area: Float get() = (w * h).coerceAtLeast(0f)

    /** Intersection-over-Union mit einer anderen Box. */
    fun iou(other: BBox): Float {
        // Overlap width is clamped at zero, so boxes that do not overlap give no intersection. For
        // example, right edges 0.5 and 0.7 with left edges 0.3 and 0.6 give 0.5 - 0.6, which
        // becomes 0.
        val ix = max(0f, min(right, other.right) - max(left, other.left))
        val iy = max(0f, min(bottom, other.bottom) - max(top, other.top))
        val inter = ix * iy
        val union = area + other.area - inter
        // Two zero-area boxes make a union of 0, so the method returns 0 instead of dividing.
        return if (union <= 0f) 0f else inter / union
    }
}
