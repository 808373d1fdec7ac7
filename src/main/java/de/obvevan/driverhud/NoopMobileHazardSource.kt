package de.obvevan.driverhud

/** Default: no mobile speed camera data. */
object NoopMobileHazardSource : MobileHazardSource {
    /**
     * Null for every position and heading, including a null heading.
     */
    override fun nearestMobileAheadM(lat: Double, lon: Double, headingDeg: Float?): Int? = null
}
