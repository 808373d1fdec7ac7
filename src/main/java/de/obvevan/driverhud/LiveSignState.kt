package de.obvevan.driverhud

/**
 * LIVE: zuletzt erkanntes Verkehrszeichen + Überhol-Status (in-Memory).
 *
 * Ablauf-Guards (im Lesepfad geprüft): Tempolimit 120 s, No-Passing 5 min,
 * danach ausgeblendet.
 */
object LiveSignState {
    @Volatile var limitKmh: Int = 0
    @Volatile var atMs: Long = 0L

    /** No-Passing / No-Overtaking aktiv. */
    @Volatile var noPassing: Boolean = false
    @Volatile var noPassingAtMs: Long = 0L

    /**
     * The two writes are not atomic, so a reader may briefly pair a new limit with the old time.
     */
    fun set(limit: Int, nowMs: Long) {
        limitKmh = limit
        atMs = nowMs
    }

    fun setNoPassing(active: Boolean, nowMs: Long) {
        noPassing = active
        noPassingAtMs = nowMs
    }

    /** Aktuelles Limit mit Ablauf — null wenn keines/abgelaufen. */
    fun freshLimit(nowMs: Long, maxAgeMs: Long = 120_000L): Int? {
        // 0 (the reset value) and anything outside 1..998 count as no limit.
        if (limitKmh !in 1..998) return null
        // The age limit is inclusive: set at 10_000 and read at 130_000 is still fresh, but read
        // at 130_001 gives null.
        return if ((nowMs - atMs) <= maxAgeMs) limitKmh else null
    }

    /** No-Passing mit Ablauf — false wenn keines oder abgelaufen (5 min). */
    fun freshNoPassing(nowMs: Long, maxAgeMs: Long = 300_000L): Boolean =
        noPassing && (nowMs - noPassingAtMs) <= maxAgeMs

    fun reset() {
        limitKmh = 0
        atMs = 0L
        noPassing = false
        noPassingAtMs = 0L
    }
}
