package de.obvevan.driverhud.location

/**
 * DTC-Vergleich gegen den letzten gespeicherten Scan – reine,
 * testbare Textlogik. Zeilen „<Zeit>;<DTC>,<DTC>,…"; die zuletzt
 * nicht-leere Zeile ist der letzte Scan.
 */
object DtcCompare {

    /** added = neu nach dem letzten Scan; removed = weggefallen seitdem. */
    data class Diff(val added: List<String>, val removed: List<String>) {
        val unchanged get() = added.isEmpty() && removed.isEmpty()
    }

    /**
     * Pure membership test: order is ignored, and duplicates in one list stay duplicated in the
     * result.
     */
    fun diff(current: List<String>, saved: List<String>) = Diff(
        added = current.filterNot { it in saved },
        removed = saved.filterNot { it in current },
    )

    /** DTCs des letzten gespeicherten Scans aus dem History-Text. */
    fun lastSaved(historyText: String): List<String> {
        val last = historyText.trim().lines().lastOrNull { it.isNotBlank() }
            ?: return emptyList()
        // A line without ';' yields an empty list; "t;P0300, ,P0171" yields [P0300, P0171].
        return last.substringAfter(';', "")
            .split(',')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    }
}
