/*
 * Stores the inspection expiry as a UTC epoch day, plus the last reminder phase, in private shared
 * preferences, and derives the current status from them. Saving a new expiry clears the stored
 * phase so reminders start over, and status stays null until an expiry exists.
 */
package de.obvevan.driverhud

import android.content.Context
import android.content.SharedPreferences
import de.obvevan.driverhud.location.HuReminder
import java.util.Calendar
import java.util.TimeZone

/** Speichert das Hauptuntersuchungs-Ablaufdatum als Epoch-Tag (Tagesgrenzen UTC). */
object HuPrefs {
    private const val PREFS = "driverhud_prefs"
    private const val K_EXPIRY = "hu_expiry_epochday"
    private const val K_PHASE = "hu_last_phase"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Epoch-Tag des letzten Tages des Ablaufmonats. */
    fun epochDayOf(month: Int, year: Int): Long {
        // UTC, like todayEpochDay: local midnight east of UTC would fall on the previous UTC day.
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        cal.clear()
        cal.set(year, month - 1, 1)
        // Clamping to the month's actual maximum picks the last day, for example day 29 for month
        // 2 in a leap year.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH))
        return cal.timeInMillis / 86_400_000L
    }

    /**
     * Truncating division counts whole UTC days since the epoch, on the same scale as epochDayOf.
     */
    fun todayEpochDay(): Long = System.currentTimeMillis() / 86_400_000L

    fun setExpiry(ctx: Context, month: Int, year: Int) {
        prefs(ctx).edit()
            .putLong(K_EXPIRY, epochDayOf(month, year))
            .remove(K_PHASE) // zurücksetzen, neue HU gilt wieder
            .apply()
    }

    /**
     * The contains check keeps a stored day 0 distinct from no expiry.
     */
    fun expiry(ctx: Context): Long? =
        if (prefs(ctx).contains(K_EXPIRY)) prefs(ctx).getLong(K_EXPIRY, 0) else null

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove(K_EXPIRY).remove(K_PHASE).apply()
    }

    fun lastPhase(ctx: Context): HuReminder.Phase =
        runCatching {
            // A missing key falls back to NONE, and an unknown stored name makes valueOf throw,
            // which also ends as NONE.
            HuReminder.Phase.valueOf(prefs(ctx).getString(K_PHASE, null) ?: "NONE")
        }.getOrDefault(HuReminder.Phase.NONE)

    fun setLastPhase(ctx: Context, p: HuReminder.Phase) {
        prefs(ctx).edit().putString(K_PHASE, p.name).apply()
    }

    fun status(ctx: Context): HuReminder.Status? =
        expiry(ctx)?.let { HuReminder.status(it, todayEpochDay()) }
}
