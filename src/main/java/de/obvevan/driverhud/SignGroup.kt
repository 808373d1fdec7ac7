/*
 * Three German traffic sign categories, each with a German label.
 */
package de.obvevan.driverhud

/** Verkehrszeichen-Gruppierung. */
enum class SignGroup(val labelDe: String) {
    GEFAHR("Gefahrzeichen"),
    VORSCHRIFT("Vorschriftzeichen"),
    RICHT("Richtzeichen"),
}
