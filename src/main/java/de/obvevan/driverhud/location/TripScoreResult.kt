package de.obvevan.driverhud.location

/** Fahrscore einer Fahrt (0–100). */
data class TripScoreResult(
    val score: Int,
    val hardBrakes: Int,
    val hardAccels: Int,
    val overspeedPct: Int,
    val distanceKm: Double,
    val movingSecs: Long,
)
