package de.obvevan.driverhud.dashboard

/**
 * Ein Dashboard-Preset: ein fertiger Fahrt-Tab-Grundriss + die Seiten, die es
 * nutzt. Beim Anwenden wird der Grundriss für beide Orientierungen
 * (Portrait/Landscape) gesetzt.
 */
data class Preset(
    val id: String,
    val nameDe: String,
    val descDe: String,
    val category: Category,
    /** Grundriss des Fahrt-Tabs (Portrait UND Landscape). */
    val fahrtLayout: List<PlacedTile>,
    /** Seiten, die das Preset nutzt. */
    val pages: List<String>,
) {
    /** Nutzt das Preset OBD-Seiten (Motor/Motor 2/Technik)? */
    val needsObd: Boolean get() = pages.any { it == "Motor" || it == "Motor 2" || it == "Technik" }
}
