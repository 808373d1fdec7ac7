package de.obvevan.driverhud

import de.obvevan.driverhud.location.ParkSpot

/** Noop default: never reports a nearby fuel price. */
object NoopFuelPriceSource : FuelPriceSource {
    /**
     * Ignores the position; callers must handle null for every location.
     */
    override fun cheapestNearby(lat: Double, lon: Double): ParkSpot? = null
}
