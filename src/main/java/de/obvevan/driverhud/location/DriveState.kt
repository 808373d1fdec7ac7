package de.obvevan.driverhud.location

/**
 * Live-Zustand der Fahrt.
 */
data class DriveState(
    val speedKmh: Int = 0,
    val headingDeg: Float? = null,      // GPS-Fahrtrichtung
    val accuracyM: Float? = null,       // GPS-Genauigkeit
    val hasFix: Boolean = false,
    val latDeg: Double? = null,
    val lonDeg: Double? = null,
    val speedLimitKmh: Int? = null,
    val hazardDistanceM: Int? = null,   // Abstand zur nächsten Gefahrstelle
    val satellitesUsed: Int = 0,
    val speedIsObd: Boolean = false,    // true = Tacho-Quelle ist OBD
    /** Überholverbot. */
    val noPassing: Boolean = false,
)
