package de.obvevan.driverhud.dashboard

import java.util.Calendar

/**
 * Statisches Badge-Regelset für Fahrwise.
 *
 * [evaluate] braucht keinen Android-Context und kein Random – alle
 * Daten (lifetimeKm, entries) werden von außen übergeben.
 */
object Badges {

    data class Badge(
        val id: String,
        val emoji: String,
        val nameDe: String,
        val descDe: String
    )

    /** Vollständige Badge-Liste in fester Reihenfolge. */
    val all: List<Badge> = listOf(
        Badge("first_trip",  "🎉", "Erste Fahrt",      "Erste bewertete Fahrt abgeschlossen"),
        Badge("km_100",      "🛞", "Anroller",          "100 km mit Fahrwise gefahren"),
        Badge("km_1000",     "🚗", "Dauerläufer",       "1.000 km mit Fahrwise gefahren"),
        Badge("km_10000",    "🏆", "Zehntausender",     "10.000 km mit Fahrwise gefahren"),
        Badge("score_90",    "🕊", "Sanftmeister",      "Eine Fahrt mit Score 90 oder besser"),
        Badge("score_100",   "💯", "Perfekte Fahrt",    "Eine Fahrt mit Score 100"),
        Badge("streak_5",    "🧘", "Ruhepol",           "5 Fahrten in Folge ohne hartes Manöver"),
        Badge("streak_10",   "🧊", "Eis im Blut",       "10 Fahrten in Folge ohne hartes Manöver"),
        Badge("week_85",     "📈", "Konstant gut",      "7 Fahrten in Folge mit Score 85 oder besser"),
        Badge("early_bird",  "🌅", "Frühaufsteher",     "Eine Fahrt vor 6 Uhr morgens beendet")
    )

    /**
     * Returns null for ids not in the list.
     */
    fun byId(id: String): Badge? = all.firstOrNull { it.id == id }

    /**
     * Wertet alle Badge-Bedingungen aus und gibt ein
     * [Set] der erfüllten Badge-IDs zurück.
     *
     * @param lifetimeKm  Akkumulierte Lebens-Kilometer
     * @param entries     Alle bekannten Fahrt-Aufzeichnungen
     */
    fun evaluate(lifetimeKm: Double, entries: List<TripScoreStore.Entry>): Set<String> {
        // The result holds only the conditions met now; BadgeStore.sync only adds, so falling
        // below a threshold later revokes nothing.
        val earned = mutableSetOf<String>()

        if (entries.isNotEmpty()) earned += "first_trip"
        // Thresholds are inclusive: exactly 100.0 km earns km_100.
        if (lifetimeKm >= 100.0)    earned += "km_100"
        if (lifetimeKm >= 1000.0)   earned += "km_1000"
        if (lifetimeKm >= 10000.0)  earned += "km_10000"
        if (entries.any { it.score >= 90 }) earned += "score_90"
        // A score of 100 also meets score_90, so such a trip earns both.
        if (entries.any { it.score >= 100 }) earned += "score_100"

        val calmStreak = TripScoreStore.calmStreak(entries)
        if (calmStreak >= 5)   earned += "streak_5"
        if (calmStreak >= 10)  earned += "streak_10"

        // Mindestens 7 Fahrten, die ersten 7 davon mit Score >= 85
        if (entries.size >= 7 && entries.take(7).all { it.score >= 85 }) earned += "week_85"

        // Irgendeine Fahrt mit endMs in der Stunde < 6 (lokale Zeit)
        if (entries.any { hourOfDay(it.endMs) < 6 }) earned += "early_bird"

        return earned
    }

    /**
     * Ermittelt die lokale Stunde (0–23) für einen Unix-Millisekunden-Zeitstempel.
     */
    internal fun hourOfDay(epochMs: Long): Int {
        // Kein android.Context noetig — java.util.Calendar liefert die Stunde
        // in der Standard-Zeitzone des Geraetes.
        return Calendar.getInstance().also { it.timeInMillis = epochMs }
            .get(Calendar.HOUR_OF_DAY)
    }
}
