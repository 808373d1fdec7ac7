/*
 * Debounces per-frame light readings. update is called once per frame and returns the stable
 * state. That state switches only after confirmFrames consecutive matching valid readings, and it
 * falls back to UNKNOWN after more than maxMissFrames consecutive misses.
 */
package de.obvevan.driverhud.vision

/**
 * N-Frame-Konfirmation gegen Flackern an Ampeln:
 * Ein Zustand muss [confirmFrames] Frames in Folge stehen, bis er gilt.
 * Mehr als [maxMissFrames] unklare Frames in Folge loeschen den Zustand.
 */
class LightTracker(
    private val confirmFrames: Int = 3,
    private val maxMissFrames: Int = 5,
    private val minConfidence: Float = 0.10f,
) {
    private var stable: LightState = LightState.UNKNOWN
    private var candidate: LightState = LightState.UNKNOWN
    private var candidateStreak = 0
    private var missStreak = 0

    val state: LightState get() = stable

    fun update(reading: LightReading?): LightState {
        // Null readings, UNKNOWN readings and readings below minConfidence all count as a miss.
        val obs = reading?.takeIf { it.state != LightState.UNKNOWN && it.confidence >= minConfidence }
        if (obs == null) {
            missStreak++
            candidateStreak = 0
            candidate = LightState.UNKNOWN
            // With maxMissFrames 5, the sixth consecutive miss clears the state, while five misses
            // keep it.
            if (missStreak > maxMissFrames) stable = LightState.UNKNOWN
            return stable
        }

        missStreak = 0
        if (obs.state == candidate) candidateStreak++ else {
            candidate = obs.state
            candidateStreak = 1
        }
        // Seeing the stable state again lifts the streak to confirmFrames, so that run counts as
        // already confirmed.
        if (obs.state == stable) candidateStreak = maxOf(candidateStreak, confirmFrames)
        if (candidateStreak >= confirmFrames) stable = candidate
        return stable
    }

    fun reset() {
        stable = LightState.UNKNOWN
        candidate = LightState.UNKNOWN
        candidateStreak = 0
        missStreak = 0
    }
}
