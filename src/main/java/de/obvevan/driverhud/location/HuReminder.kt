package de.obvevan.driverhud.location

/**
 * HU/AU-Wiedervorlage (reine JVM-Logik, ohne Android — dank Epoch-Tagen
 * vollständig unit-testbar): meldet sich ~2 Monate vorher zum Vormerken
 * und ~2 Wochen vorher sowie direkt bei Fälligkeit/Überschreitung.
 */
object HuReminder {
    const val REMIND_2M_DAYS = 60L
    const val REMIND_2W_DAYS = 14L

    enum class Phase { NONE, REMIND_2M, REMIND_2W, OVERDUE }

    data class Status(val daysUntil: Long, val phase: Phase)

    /**
     * Negative day count means overdue. Both limits are inclusive: exactly 14 days is REMIND_2W,
     * exactly 60 is REMIND_2M, and 0 (due today) is still REMIND_2W. Example: expiry 100, today 90
     * gives 10, so REMIND_2W.
     */
    fun status(expiryEpochDay: Long, todayEpochDay: Long): Status {
        val days = expiryEpochDay - todayEpochDay
        /**
         * Branches go from nearest to farthest, so the first match is always the tightest stage.
         */
        val phase = when {
            days < 0 -> Phase.OVERDUE
            days <= REMIND_2W_DAYS -> Phase.REMIND_2W
            days <= REMIND_2M_DAYS -> Phase.REMIND_2M
            else -> Phase.NONE
        }
        return Status(days, phase)
    }

    /** Eine Meldung pro Stufe (lastNotified verhindert Wiederholungen). */
    fun shouldNotify(current: Phase, lastNotified: Phase) =
        current != Phase.NONE && current != lastNotified

    fun message(status: Status): String = when (status.phase) {
        Phase.OVERDUE ->
            "HU/AU ist seit ${-status.daysUntil} Tagen abgelaufen — bitte zeitnah vorführen."
        Phase.REMIND_2W ->
            "HU/AU läuft in ${status.daysUntil} Tagen ab — Termin einplanen."
        Phase.REMIND_2M ->
            "HU/AU in rund 2 Monaten fällig (${status.daysUntil} Tage) — gut, jetzt vorzumerken."
        Phase.NONE ->
            "HU/AU gültig, nächste Fälligkeit in ${status.daysUntil} Tagen."
    }
}
