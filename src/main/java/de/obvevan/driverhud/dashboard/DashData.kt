package de.obvevan.driverhud.dashboard

import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.MotionState
import de.obvevan.driverhud.location.ObdData

/**
 * Alle Daten, mit denen ein Dashboard-Widget rendert, gebündelt zu EINEM
 * Objekt.
 */
data class DashData(
    val drive: DriveState = DriveState(),
    val obd: ObdData = ObdData(),
    val motion: MotionState = MotionState(),
    val rpm: Int? = null,
    val tempoWarn: Boolean = true,
    /** Konfigurierte Tempo-Toleranz in Prozent. */
    val tempoTolerancePct: Int = 5,
    /** Fahrtstatistik. */
    val tripKm: Double = 0.0,
    val maxKmh: Int = 0,
    val avgKmh: Int = 0,
    val ecoScore: Int = 100,
    val safetyScore: Int = 100,
)
