package de.obvevan.driverhud.vision

/**
 * Klein-Puffer der letzten erkannten Schild-Klassen. Dieselbe Klasse direkt
 * hintereinander wird nur einmal aufgenommen.
 */
class SignHistory(private val capacity: Int = 3) {
    private val buffer = ArrayDeque<Int>()

    /** Fuege ein Erkennungsergebnis hinzu; unbekannte Klassen ignorieren. */
    fun add(classId: Int) {
        // Unknown IDs such as -1 or 43 never enter the buffer.
        if (SignLexicon.explain(classId) == null) return
        // Only the newest entry is compared, so A, B, A is stored as three entries.
        if (buffer.lastOrNull() == classId) return // kein Duplikat direkt hintereinander
        buffer.addLast(classId)
        // The oldest entry is dropped first.
        while (buffer.size > capacity) buffer.removeFirst()
    }

    /** Neueste Eintraege zuerst. */
    fun recent(): List<Int> = buffer.reversed()

    fun recentExplained(): List<String> = recent().mapNotNull { SignLexicon.explain(it) }

    fun clear() = buffer.clear()
}
