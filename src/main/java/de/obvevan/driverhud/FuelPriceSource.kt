package de.obvevan.driverhud

import de.obvevan.driverhud.location.ParkSpot

/**
 * Quelle fuer Kraftstoffpreise; [create] liefert derzeit
 * [NoopFuelPriceSource].
 */
interface FuelPriceSource {
    /** Guenstigste Tankstelle in der Naehe, oder null. */
    fun cheapestNearby(lat: Double, lon: Double): ParkSpot?

    companion object {
        // This always returns NoopFuelPriceSource, whatever the call context.
        fun create(): FuelPriceSource = NoopFuelPriceSource
    }
}
