package de.obvevan.driverhud.location

/**
 * Haelt die Anzeigegeschwindigkeit ruhig, ohne kuenstlich "langsam" zu sein:
 *
 *  1. Ausreisser-Begrenzer (Grundrauschen): Die Geschwindigkeit darf sich nur mit
 *     realistischer Beschleunigung/Bremsung aendern [maxDeltaMs2, m/s^2].
 *     Einzelne unphysikalische GPS-Spruenge werden so weggeklemmt statt angezeigt.
 *  2. Leichte Glaettung (EMA): Zittern bei gleichmaessigem Tempo wird gedaempft.
 *
 * Bewusst keine starke Traegheit (was die Anzeige zurueckhaengt).
 *  - [update]: echte Geschwindigkeit (m/s) mit GPS-Zeitstempel (ms) -> geglaettet (m/s).
 *  Alle Berechnungen in m/s; Umrechnung erst fuer die Anzeige.
 */
class SpeedSmoother(
    private val alpha: Double = 0.45,          // Glaettung: 0=ruhig, 1=unmittelbar (klein = ruhig)
    private val maxDeltaMs2: Double = 10.0,    // ~1,0 g, grosszuegig, kappt nur echte Spruenge
) {
    private var lastSmoothed: Double? = null // m/s
    private var lastTimestampMs: Long? = null

    fun update(speedMs: Double, timestampMs: Long): Double {
        val last = lastSmoothed
        val lastTs = lastTimestampMs

        var target = speedMs

        // 1. Ausreisser-Begrenzer mit realistischer Max-Beschleunigung (nicht zu eng!).
        if (last != null && lastTs != null && timestampMs > lastTs) {
            // Clamping needs a previous value and a later timestamp; an equal or older timestamp
            // skips it but is still smoothed and stored.
            val dtSec = (timestampMs - lastTs) / 1000.0
            val maxChange = maxDeltaMs2 * dtSec
            // Example: dt 0.5 s allows 5 m/s, so 20 -> 30 m/s becomes 25, then smoothed to 0.45*25
            // + 0.55*20 = 22.25.
            target = target.coerceIn(last - maxChange, last + maxChange)
        }

        // 2. Leichte Glaettung.
        val smoothed = if (last == null) target else alpha * target + (1 - alpha) * last

        lastSmoothed = smoothed
        lastTimestampMs = timestampMs
        return smoothed
    }

    /**
     * The next sample after reset is passed through unchanged.
     */
    fun reset() {
        lastSmoothed = null
        lastTimestampMs = null
    }
}

/**
 * Geschwindigkeit ANZEIGEN: m/s -> ganze km/h.
 * Berechnungen immer in m/s halten, erst fuer die Anzeige wandeln!
 */
fun Double.msToKmh(): Int = kotlin.math.round(this * 3.6).toInt().coerceAtLeast(0)
