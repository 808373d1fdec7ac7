package de.obvevan.driverhud.location

/**
 * Naeherungswarnung mit Rearm-Hysterese. Feuert einmal beim Eintritt in
 * die Warnzone. [armed] wird bei Eintritt in die [rearmM]-Zone geleert und erst
 * nach Verlassen dieser Zone (Warnradius + Hysterese) oder ohne Distanz neu gesetzt.
 *
 * [cooldownMs] unterdrückt Fehlalarme durch GPS-Rauschen um die Warnschwelle:
 * Zwei Warnungen liegen nie dichter als [cooldownMs] beieinander.
 */
class ProximityAlert(
    private val warnWithinM: Int,
    private val rearmM: Int = warnWithinM + 60,
    private val cooldownMs: Long = 8_000L,
    /** Nur warnen, wenn mindestens so schnell gefahren wird (km/h). */
    private val minSpeedKmh: Int = 25
) {
    private var armed = true
    /**
     * Without this flag the first warning would be blocked whenever nowMs is still below
     * cooldownMs.
     */
    private var everWarned = false
    private var lastWarnMs: Long = 0L

    fun shouldWarn(distM: Int?, nowMs: Long, speedKmh: Int): Boolean {
        if (distM == null || distM > rearmM) {
            // Leaving the rearm zone or losing the distance is the only way to re-arm after a
            // warning.
            armed = true            // außerhalb der Rearm-Zone oder kein Satz → wieder scharf
            return false
        }
        if (!armed) return false
        if (distM > warnWithinM) return false
        if (speedKmh < minSpeedKmh) return false
        // GPS-Jitter: Solange der letzte Alarm noch zu frisch ist, nicht erneut warnen.
        if (everWarned && (nowMs - lastWarnMs) < cooldownMs) {
            // A suppressed entry still disarms, so it cannot fire later until the car leaves the
            // rearm zone.
            armed = false
            return false
        }
        armed = false
        everWarned = true
        lastWarnMs = nowMs
        return true
    }

    /** Setzt den Zustand zurück. */
    fun reset() {
        armed = true
        everWarned = false
        lastWarnMs = 0L
    }
}
