package de.obvevan.driverhud.location

/**
 * Leerlauf-Uhr (reine JVM-Logik): zählt, wie lange der Motor steht
 * (verbunden, Tempo 0, RPM zwischen idleRpmMin und idleRpmMax — Leerlaufband).
 * Liefert einmalig pro Zwangspause true, sobald die Schwelle überschritten ist.
 * Zeit wird extern übergeben (unit-testbar ohne Android).
 */
class IdleMonitor(
    private val warnAfterS: Int = 60,
    private val idleRpmMin: Int = 300,
    private val idleRpmMax: Int = 1100,
) {
    private var idleSinceMs: Long = 0L
    private var idleActive = false
    private var warned = false

    /** Sekunden im aktuellen Leerlauf (0 wenn nicht im Leerlauf). */
    var idleSeconds: Int = 0
        private set

    /** @return true genau einmal pro Zwangspause, sobald Schwelle erreicht. */
    fun update(connected: Boolean, rpm: Int?, speedKmh: Int, nowMs: Long): Boolean {
        // A null RPM counts as not idle. Both band ends are inclusive, so 300 and 1100 qualify.
        val rpmOk = rpm != null && rpm in idleRpmMin..idleRpmMax
        val isIdleNow = connected && speedKmh == 0 && rpmOk
        if (!isIdleNow) {
            // Kein Leerlauf → Uhr zurück (und Warnlatch für die nächste Pause).
            idleActive = false
            idleSeconds = 0
            warned = false
            return false
        }
        // The clock starts at the first idle sample, so idleSeconds is 0 on that call.
        if (!idleActive) { idleActive = true; idleSinceMs = nowMs }
        // Integer division truncates, so 59_999 ms gives 59 s. The clamp stops a backwards clock
        // from giving negative seconds.
        idleSeconds = (((nowMs - idleSinceMs) / 1000L).toInt()).coerceAtLeast(0)
        // With warnAfterS 60, only the first sample at 60 s or more returns true. Later ones
        // return false until a non-idle sample or reset().
        if (!warned && idleSeconds >= warnAfterS) { warned = true; return true }
        return false
    }

    fun reset() {
        idleActive = false; idleSeconds = 0; idleSinceMs = 0L; warned = false
    }
}
