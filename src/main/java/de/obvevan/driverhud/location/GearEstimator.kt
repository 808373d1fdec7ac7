package de.obvevan.driverhud.location

/**
 * Gang lernen aus RPM/Geschwindigkeit. Ein Verhältnis wird gelernt, wenn es
 * zwei Messungen in Folge stabil ist (<6 % Abweichung) und keinem bekannten
 * Gang (<12 %) entspricht; höchstens 8 Gänge, absteigend sortiert. Statt
 * 1st/2nd wird der ordinale 1..n-Rang des nächstgelegenen Verhältnisses geliefert.
 */
class GearEstimator {
    private var lastRatio = 0.0
    private val gears = mutableListOf<Double>()

    /** Rang des nächstgelegenen gelernten Verhältnisses, null bei ungültigen Werten. */
    fun update(rpm: Int?, speedKmh: Int?): Int? {
        val r = rpm ?: return null.also { lastRatio = 0.0 }
        val v = speedKmh ?: return null.also { lastRatio = 0.0 }
        // Below 10 km/h or 500 rpm: reset, so no stable pair spans the gap.
        if (v < 10 || r < 500) { lastRatio = 0.0; return null }
        // Example: 2400 rpm at 60 km/h gives 40.0.
        val ratio = r.toDouble() / v
        val stable = lastRatio > 0 &&
            kotlin.math.abs(ratio - lastRatio) / lastRatio < 0.06
        lastRatio = ratio
        if (stable) {
            // Within 12% of a known gear: nothing new is learned.
            if (gears.any { kotlin.math.abs(it - ratio) / it < 0.12 }) return gearFor(ratio)
            if (gears.size < 8) {
                gears.add(ratio)
                // Descending order puts the highest ratio, the lowest gear, at rank 1.
                gears.sortDescending()
            }
        }
        return gearFor(ratio)
    }

    private fun gearFor(ratio: Double): Int? {
        // Null until the first ratio is learned.
        if (ratio <= 0 || gears.isEmpty()) return null
        var best = 0
        var dist = Double.MAX_VALUE
        for (i in gears.indices) {
            val d = kotlin.math.abs(gears[i] - ratio)
            if (d < dist) {
                dist = d
                best = i
            }
        }
        return best + 1
    }

    /** Anzahl der gelernten Gänge. */
    val learnedCount: Int get() = gears.size
}
