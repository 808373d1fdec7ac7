package de.obvevan.driverhud

/** Ein Verkehrszeichen im Schild-Lexikon. */
data class TrafficSign(
    val name: String,
    val group: SignGroup,
    val shape: SignShape,
    val symbol: String,
    val stvo: String,
    val meaning: String,
    val keywords: String,
) {
    /** Leere Suche passt immer, sonst ohne Groß-/Kleinschreibung in Name, Bedeutung, Stichworten oder StVO-Nummer. */
    fun matches(query: String): Boolean {
        val q = query.trim()
        return q.isEmpty() || listOf(name, meaning, keywords, stvo).any { it.contains(q, ignoreCase = true) }
    }
}
