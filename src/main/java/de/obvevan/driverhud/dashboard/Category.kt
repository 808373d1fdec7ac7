/*
 * Defines three categories, each carrying a German label and an emoji.
 */
package de.obvevan.driverhud.dashboard

enum class Category(val labelDe: String, val emoji: String) {
    FAHRER("Fahrer", "🚗"),
    SCHRAUBER("Schrauber", "🔧"),
    SPORTLER("Sportler", "🏁")
}
