package de.obvevan.driverhud.location

/**
 * Kollisionswarnung aus Distanz + Geschwindigkeit (Ziel-vor-uns).
 * Stufe per Zeit bis zur Kollision (Distanz/Annäherung), Eigenzeit
 * (Distanz/Geschwindigkeit) und geschwindigkeitsabhängigem Mindestabstand.
 */
object CollisionWarning {

    private const val BRAKE_K = 0.018f
    private const val CAUTION_K = 0.07f

    enum class Level { NONE, CAUTION, BRAKE }

    fun evaluate(distanceM: Float?, ownSpeedKmh: Int, closingMps: Float? = null): Level {
        if (distanceM == null || distanceM <= 0f) return Level.NONE
        // Below 20 km/h this never warns. It also keeps own speed well above zero before dividing
        // by it for the headway time.
        if (ownSpeedKmh < 20) return Level.NONE
        val ownMs = ownSpeedKmh / 3.6f
        val tHeadway = distanceM / ownMs
        // Ohne nennenswerte Annäherung gibt es keine Zeit bis zur Kollision.
        val tCollision = if (closingMps != null && closingMps > 0.1f) distanceM / closingMps else Float.MAX_VALUE
        val cautionM = thresholdDistanceM(ownSpeedKmh, CAUTION_K)
        val brakeM = thresholdDistanceM(ownSpeedKmh, BRAKE_K)
        return when {
            // BRAKE is tested first, so a case that meets both bands gets the stronger level.
            tCollision < 2.0f || tHeadway < 0.6f || distanceM < brakeM -> Level.BRAKE
            tCollision < 3.5f || tHeadway < 1.0f || distanceM < cautionM -> Level.CAUTION
            else -> Level.NONE
        }
    }

    /**
     * Gap grows with the square of speed: k·v² in m/s. At 100 km/h (27.78 m/s), caution is about
     * 54 m and brake about 13.9 m.
     */
    fun thresholdDistanceM(speedKmh: Int, k: Float): Float {
        val ms = speedKmh / 3.6f
        return k * ms * ms
    }
}
