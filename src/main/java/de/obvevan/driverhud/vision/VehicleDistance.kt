package de.obvevan.driverhud.vision

/**
 * Abstandsmodell: bbox-Höhe → geschätzte Distanz.
 * D = CAL_K / (heightNorm · roiHeightFraction).
 */
object VehicleDistance {
    const val CAL_K = 1.6f
    fun distanceM(boxHeightNorm: Float, roiHeightFraction: Float): Float? {
        val f = boxHeightNorm * roiHeightFraction
        // Products at or below 0.001 give null instead of dividing by near zero. For example, 0.2
        // · 0.5 gives 1.6 / 0.1 = 16 m.
        return if (f <= 1e-3f) null else CAL_K / f
    }
}
