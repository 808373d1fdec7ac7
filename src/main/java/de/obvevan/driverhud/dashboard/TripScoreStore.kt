package de.obvevan.driverhud.dashboard

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

/**
 * Persistiert die zuletzt abgeschlossenen Fahrten inklusive Score und
 * Telemetrie.
 *
 * Gespeichert wird eine Fahrt pro Zeile, Felder durch '|' getrennt, in den
 * SharedPreferences. Eintraege werden nach [MAX] gekuerzt, damit der
 * Prefs-Wert klein bleibt.
 */
object TripScoreStore {

    private const val PREFS = "driverhud_prefs"
    private const val KEY = "trip_scores"
    private const val MAX = 60

    /** Eine Fahrt mit Score und Telemetrie. */
    data class Entry(
        val endMs: Long,
        val score: Int,
        val distanceKm: Double,
        val movingSecs: Long,
        val hardBrakes: Int,
        val hardAccels: Int,
        val overspeedPct: Int,
    )

    /** Haengt eine Fahrt oben an, behaelt nur die letzten [MAX]. */
    fun add(ctx: Context, e: Entry) {
        val cur = entries(ctx)
        /**
         * The new trip goes first and the list is then cut to MAX, so with 60 stored trips, adding
         * one drops the oldest.
         */
        val next = (listOf(e) + cur).take(MAX)
        prefs(ctx).edit().putString(KEY, serialize(next)).apply()
    }

    /** Liefert alle gespeicherten Fahrten, neueste zuerst. */
    fun entries(ctx: Context): List<Entry> =
        parse(prefs(ctx).getString(KEY, "").orEmpty())

    /**
     * Laenge der aktuellen Ruhestreak — zaehlt Fahrten von oben ab,
     * bis der erste Eintrag mit Brems- oder Beschleunigungs-Ereignis
     * erscheint.
     */
    fun calmStreak(ctx: Context): Int = calmStreak(entries(ctx))

    /** Streak-Berechnung direkt auf einer Liste. */
    fun calmStreak(list: List<Entry>): Int {
        var n = 0
        for (e in list) {
            // Any hard brake or hard acceleration ends the streak; an empty list gives 0.
            if (e.hardBrakes + e.hardAccels != 0) break
            n++
        }
        return n
    }

    /** Beste je erfasste Score. 0, wenn keine Fahrten gespeichert sind. */
    fun best(ctx: Context): Int = entries(ctx).maxOfOrNull { it.score } ?: 0

    /** Pure Serialisierung pro Fahrt. */
    internal fun serialize(list: List<Entry>): String = list.joinToString("\n") { e ->
        listOf(
            e.endMs, e.score, "%.2f".format(Locale.US, e.distanceKm),
            e.movingSecs, e.hardBrakes, e.hardAccels, e.overspeedPct,
        ).joinToString("|")
    }

    /** Pure Deserialisierung. Defekte Zeilen werden uebersprungen. */
    internal fun parse(raw: String): List<Entry> = raw.lineSequence().mapNotNull { line ->
        val p = line.split("|")
        // Lines with fewer than seven fields are skipped, including the single empty line that an
        // empty stored value yields. Extra fields are ignored.
        if (p.size < 7) return@mapNotNull null
        try {
            // Values are written with a dot decimal (Locale.US), so 3.456 km is stored as "3.46";
            // a comma is still accepted when read.
            Entry(
                p[0].toLong(),
                p[1].toInt(),
                p[2].replace(',', '.').toDouble(),
                p[3].toLong(),
                p[4].toInt(),
                p[5].toInt(),
                p[6].toInt(),
            )
        } catch (e: NumberFormatException) {
            // Only number-format errors are caught, and a broken line just drops out of the list.
            null
        }
    }.toList()

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
