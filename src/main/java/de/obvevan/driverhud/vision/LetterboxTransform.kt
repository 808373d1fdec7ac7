/*
 * Maps boxes from a square, letterboxed model input back to source pixels: each coordinate is
 * multiplied by modelSize, the centring pad is removed, the result is divided by scale and then
 * clamped to the source bounds.
 */
package de.obvevan.driverhud.vision

import kotlin.ranges.coerceIn

data class LetterboxTransform(
    val srcW: Int, val srcH: Int, val modelSize: Int,
) {
    /**
     * For example, 640x480 into 320 gives scale 0.5, scaledH 240 and padY 40, so box y 0.5 becomes
     * 160, then (160-40)/0.5 = 240.
     */
    val scale = minOf(modelSize.toFloat() / srcW, modelSize.toFloat() / srcH)
    val scaledW = srcW * scale
    val scaledH = srcH * scale
    val padX = (modelSize - scaledW) / 2f
    val padY = (modelSize - scaledH) / 2f

    /** Box in Modell-Koordinaten (0..1, quadratisch modelSize) -> Pixel im Quellbild. */
    fun boxToSourcePixels(box: BBox): IntArray {
        val l = boxX(box.left); val t = boxY(box.top)
        val r = boxX(box.right); val b = boxY(box.bottom)
        return intArrayOf(l.toInt(), t.toInt(), r.toInt(), b.toInt())
    }

    private fun boxX(mx: Float): Float {
        val mp = mx * modelSize
        val sx = (mp - padX) / scale
        return sx.coerceIn(0f, srcW.toFloat())
    }

    private fun boxY(my: Float): Float {
        val mp = my * modelSize
        val sy = (mp - padY) / scale
        return sy.coerceIn(0f, srcH.toFloat())
    }
}
