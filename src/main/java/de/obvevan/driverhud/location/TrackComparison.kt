/*
 * Compares a live drive with a reference track read from a semicolon-separated file and publishes
 * the result through a state flow. `load` parses the points and resets the run state. `update` is
 * then called with each position fix. It finds the nearest reference point and starts the run once
 * the position is within 25 m of the first point. It then integrates fuel from the rate and
 * reports time and fuel deltas against that point. `stop` clears the points and resets the state.
 */
package de.obvevan.driverhud.location

import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Soll/Ist-Vergleich zu einer geladenen Referenzstrecke.
 * Bei Annäherung an den Start startet die Fahrt, dann werden Zeit und
 * Verbrauch mit dem Fortschritt entlang der Referenz verglichen.
 * Format der Referenz-Datei: lat;lon[;tMs[;…;liters]], Zeilen mit # werden ignoriert.
 */
object TrackComparison {
    data class State(
        val active: Boolean = false,
        val name: String = "",
        val hasTimes: Boolean = false,
        val hasFuel: Boolean = false,
        val running: Boolean = false,
        /** Fortschritt entlang der Strecke in Prozent. */
        val progressPct: Int = 0,
        /** Zeit-Delta in ms (negativ = schneller als die Referenz). */
        val deltaMs: Long = 0,
        /** Verbrauchs-Delta in Litern (negativ = sparsamer). */
        val deltaLiters: Double = 0.0,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private data class Ref(val lat: Double, val lon: Double, val tMs: Long, val liters: Double)

    private var refs: List<Ref> = emptyList()
    private var startWall = 0L
    private var curLiters = 0.0
    private var lastMs = 0L

    /** Zeitquelle (überschreibbar). */
    internal var clock: () -> Long = { System.currentTimeMillis() }

    fun load(file: File): Boolean {
        val parsed = runCatching {
            // Field index 2 holds the time and index 4 holds the liters. A line whose lat or lon
            // fails to parse is dropped, while a bad time or fuel value becomes zero. Any read
            // error yields an empty list.
            file.readLines().filter { it.isNotBlank() && !it.startsWith("#") }.mapNotNull { l ->
                val p = l.split(";")
                if (p.size < 2) return@mapNotNull null
                Ref(
                    p[0].toDoubleOrNull() ?: return@mapNotNull null,
                    p[1].toDoubleOrNull() ?: return@mapNotNull null,
                    if (p.size >= 3) p[2].toLongOrNull() ?: 0L else 0L,
                    if (p.size >= 5) p[4].toDoubleOrNull() ?: 0.0 else 0.0,
                )
            }
        }.getOrDefault(emptyList())
        refs = parsed
        startWall = 0L
        curLiters = 0.0
        lastMs = 0L
        // The track counts as active only with at least two points, and `hasTimes` or `hasFuel` is
        // set if any point has a positive value.
        _state.value = State(
            active = refs.size >= 2,
            name = file.nameWithoutExtension,
            hasTimes = refs.any { it.tMs > 0L },
            hasFuel = refs.any { it.liters > 0.0 },
        )
        return refs.size >= 2
    }

    fun stop() {
        refs = emptyList()
        _state.value = State()
    }

    fun update(lat: Double, lon: Double, fuelRateLh: Float?) {
        val s = _state.value
        if (!s.active || refs.isEmpty()) return
        val now = clock()
        // Nächster Referenzpunkt
        var bestIdx = 0
        var bestD = Double.MAX_VALUE
        // Each update scans every point, and on equal distances the earlier index wins.
        for (i in refs.indices) {
            val d = Geo.distanceM(lat, lon, refs[i].lat, refs[i].lon)
            if (d < bestD) {
                bestD = d
                bestIdx = i
            }
        }
        var running = s.running
        val distToStart = Geo.distanceM(lat, lon, refs[0].lat, refs[0].lon)
        // Once set, `running` stays true until the next `load` or `stop`.
        if (!running && distToStart < 25.0) {
            running = true
            startWall = now
            curLiters = 0.0
            lastMs = now
        }
        if (running) {
            // Liters add rate × seconds / 3600, so 7.2 L/h over 2 s adds 0.004 L. On the starting
            // update `dt` is 0.
            val dt = if (lastMs > 0) (now - lastMs) / 1000.0 else 0.0
            curLiters += if (fuelRateLh != null) fuelRateLh * dt / 3600.0 else 0.0
            lastMs = now
        }
        val elapsed = if (running && startWall > 0) now - startWall else 0L
        // The delta is negative when the drive is ahead of the reference time at the nearest
        // point.
        val deltaMs = if (s.hasTimes && running) elapsed - refs[bestIdx].tMs else 0L
        val deltaL = if (s.hasFuel && running) curLiters - refs[bestIdx].liters else 0.0
        // Progress is the nearest index scaled to the last index, so index 50 of 101 points gives
        // 50 × 100 / 100 = 50 %.
        _state.value = s.copy(
            running = running,
            progressPct = if (refs.size > 1) bestIdx * 100 / (refs.size - 1) else 0,
            deltaMs = deltaMs,
            deltaLiters = deltaL,
        )
    }
}
