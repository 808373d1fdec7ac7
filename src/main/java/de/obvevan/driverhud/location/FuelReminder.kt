package de.obvevan.driverhud.location

/**
 * Tank-Erinnerung – reine, testbare Auslöse-Logik: greift, wenn ein
 * gültiger Füllstand (0..100 %) höchstens der Schwelle entspricht.
 */
object FuelReminder {
    fun shouldRemind(fuelPct: Int?, thresholdPct: Int): Boolean =
        fuelPct != null && fuelPct in 0..100 && fuelPct <= thresholdPct
}
