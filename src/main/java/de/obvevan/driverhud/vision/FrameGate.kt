package de.obvevan.driverhud.vision

/**
 * Inferenz-Frequenzregler: nur jedes n-te Frame geht an die CV-Pipeline.
 * Bei hoher Thermik / Frame-Latenz wird das Intervall dynamisch vergrößert.
 */
class FrameGate(private val baseInterval: Int = 3) {
    /**
     * Starting at -1 lets the first shouldRun() increment to 0, so the first frame always runs.
     */
    private var counter = -1L
    private var thermalInterval = baseInterval
    private var latencyInterval = baseInterval
    private var dynamicInterval = baseInterval

    init { require(baseInterval >= 1) { "interval >= 1" } }

    fun shouldRun(): Boolean {
        counter++
        return counter % dynamicInterval == 0L
    }

    /** Skaliert das Intervall basierend auf dem Thermal-Headroom. */
    fun adaptToThermal(thermalHeadroom: Float?) {
        thermalInterval = when {
            thermalHeadroom == null -> baseInterval
            // Higher headroom values widen the interval. For example, base 3 at 0.95 runs every
            // 9th frame.
            thermalHeadroom >= 0.98f -> baseInterval * 8
            thermalHeadroom >= 0.90f -> baseInterval * 3
            thermalHeadroom >= 0.80f -> baseInterval * 2
            else -> baseInterval
        }
        recompute()
    }

    /** Skaliert das Intervall basierend auf durchschnittlicher Frame-Latenz. */
    fun adaptToLatency(avgLatencyMs: Double) {
        latencyInterval = when {
            // Zero or negative latency is treated as no data and keeps the base interval.
            avgLatencyMs <= 0.0 -> baseInterval
            avgLatencyMs < 120.0 -> baseInterval
            avgLatencyMs < 220.0 -> baseInterval * 2
            avgLatencyMs < 350.0 -> baseInterval * 3
            else -> baseInterval * 5
        }
        recompute()
    }

    private fun recompute() {
        // Überlappende Einflüsse: maximum nehmen (konservativ)
        dynamicInterval = maxOf(thermalInterval, latencyInterval)
    }

    val currentInterval: Int get() = dynamicInterval

    /**
     * This also restarts the counter, so the next shouldRun() runs again.
     */
    fun reset() { counter = -1; thermalInterval = baseInterval; latencyInterval = baseInterval; dynamicInterval = baseInterval }
}
