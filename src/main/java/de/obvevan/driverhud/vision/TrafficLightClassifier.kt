/*
 * Classifies a cropped traffic-light box from raw ARGB pixels by splitting its rows into top,
 * middle and bottom thirds. Each pixel is converted to HSV, and each third is scored by the share
 * of its pixels that pass that third's red, yellow or green test. A third counts as lit when its
 * share reaches minActiveFraction. The pattern of lit thirds then picks a LightState and a
 * strength, and all three fractions are returned alongside them.
 */
package de.obvevan.driverhud.vision

/**
 * HSV-Farbklassifikator für den ROI eines Ampelkastens (reine Funktion, off-device
 * testbar). Teilt den ROI horizontal in Drittel (Annahme: vertikale Ampel) und
 * prüft, welches Drittel saturiert+hell farbig ist.
 */
class TrafficLightClassifier(
    /** Anteil aktiver Pixel, ab dem ein Drittel als „leuchtet" gilt (Rauschen ausgeschlossen). */
    private val minActiveFraction: Float = 0.02f,
) {
    /**
     * @param pixels ARGB-Pixel des ROI, Zeilen-major (`width * height` Einträge)
     */
    fun classify(pixels: IntArray, width: Int, height: Int): LightReading {
        // With fewer than three rows a third would be empty, and a short array would index out of
        // bounds, so UNKNOWN with zero fractions is returned instead.
        if (width <= 0 || height < 3 || pixels.size < width * height) {
            return LightReading(LightState.UNKNOWN, 0f, 0f, 0f, 0f)
        }
        // Integer division: for height 10, third is 3, so rows 0–2 are red, 3–5 are yellow, and
        // 6–9 are green. Leftover rows fall into the green band.
        val third = height / 3
        val redF = activeFraction(pixels, width, rowFrom = 0, rowTo = third) { h, s, v -> isRed(h, s, v) }
        val yellowF = activeFraction(pixels, width, rowFrom = third, rowTo = third * 2) { h, s, v -> isYellow(h, s, v) }
        val greenF = activeFraction(pixels, width, rowFrom = third * 2, rowTo = height) { h, s, v -> isGreen(h, s, v) }

        val redOn = redF >= minActiveFraction
        val yellowOn = yellowF >= minActiveFraction
        val greenOn = greenF >= minActiveFraction

        // Order matters: red plus yellow is tested before red alone. Any case where red and green
        // are both lit falls through to UNKNOWN.
        val state = when {
            redOn && yellowOn && !greenOn -> LightState.RED_YELLOW        // Rot-Gelb-Übergang
            redOn && !greenOn -> LightState.RED                            // (evtl. mit schwachem Gelb-Rand)
            yellowOn && !redOn && !greenOn -> LightState.YELLOW
            greenOn && !redOn -> LightState.GREEN
            else -> LightState.UNKNOWN
        }
        val strength = when (state) {
            LightState.RED -> redF
            LightState.YELLOW -> yellowF
            LightState.GREEN -> greenF
            // The weaker of the two lit thirds is used, so the strength reflects both lamps.
            LightState.RED_YELLOW -> minOf(redF, yellowF)
            LightState.UNKNOWN -> 0f
        }.coerceIn(0f, 1f)
        return LightReading(state, strength, redF, yellowF, greenF)
    }

    private inline fun activeFraction(
        pixels: IntArray,
        width: Int,
        rowFrom: Int,
        rowTo: Int,
        predicate: (h: Float, s: Float, v: Float) -> Boolean,
    ): Float {
        var active = 0
        var total = 0
        for (y in rowFrom until rowTo) {
            val rowStart = y * width
            for (x in 0 until width) {
                val pixel = pixels[rowStart + x]
                val (h, s, v) = rgbToHsv(
                    ((pixel shr 16) and 0xFF) / 255f,
                    ((pixel shr 8) and 0xFF) / 255f,
                    (pixel and 0xFF) / 255f,
                )
                if (predicate(h, s, v)) active++
                total++
            }
        }
        return if (total == 0) 0f else active.toFloat() / total
    }

    companion object {
        /**
         * @param r, g, b Farbkanäle in 0..1
         * @return Triple(h in 0..360, s in 0..1, v in 0..1)
         */
        fun rgbToHsv(r: Float, g: Float, b: Float): Triple<Float, Float, Float> {
            val max = maxOf(r, g, b)
            val min = minOf(r, g, b)
            val d = max - min
            val h = when {
                d == 0f -> 0f
                // Kotlin % keeps the sign. For r=1, g=0, b=0.5 this yields 60 * -0.5 = -30, which
                // is then lifted to 330.
                max == r -> 60f * (((g - b) / d) % 6f)
                max == g -> 60f * (((b - r) / d) + 2f)
                else -> 60f * (((r - g) / d) + 4f)
            }.let { if (it < 0f) it + 360f else it }
            val s = if (max == 0f) 0f else d / max
            return Triple(h, s, max)
        }

        /**
         * Red hue wraps around 0°, so two ranges are joined with OR.
         */
        fun isRed(h: Float, s: Float, v: Float) = v > 0.4f && s > 0.28f && (h >= 330f || h <= 20f)
        fun isYellow(h: Float, s: Float, v: Float) = v > 0.4f && s > 0.28f && h in 28f..68f
        fun isGreen(h: Float, s: Float, v: Float) = v > 0.4f && s > 0.25f && h in 85f..175f
    }
}
