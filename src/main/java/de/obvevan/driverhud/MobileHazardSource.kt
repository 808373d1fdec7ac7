package de.obvevan.driverhud

/**
 * Distance to the next mobile speed camera ahead of the driver.
 * The default implementation is the Noop source.
 */
interface MobileHazardSource {
    /** Meters to the next mobile camera ahead, or null if none is known. */
    fun nearestMobileAheadM(lat: Double, lon: Double, headingDeg: Float?): Int?

    companion object {
        // Always returns the Noop object, whose distance is always null.
        fun create(): MobileHazardSource = NoopMobileHazardSource
    }
}
