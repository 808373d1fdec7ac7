/*
 * Holds the fixed list of sources that AttributionScreen turns into cards, one per entry, in this
 * order.
 */
package de.obvevan.driverhud

// Quellen + Lizenzen für den Screen "Datenquellen & Lizenzen".
object Attributions {

    /**
     * Every entry sets both linkLabel and url, so all three cards show a link line and respond to
     * taps. Each label is the url without its scheme and trailing slash. A new entry with a null
     * url would produce a card that does not react to taps.
     */
    val all: List<DataSource> = listOf(
        DataSource(
            title = "© OpenStreetMap-Mitwirkende",
            licenseDe = "Kartendaten unter der Open Database License (ODbL).",
            usedForDe = "Tempolimits, Gefahrenstellen, Einbahnstraßen, Kreisverkehre und " +
                "Fußgängerüberweg-Hinweise basieren auf OpenStreetMap-Daten.",
            linkLabel = "openstreetmap.org/copyright",
            url = "https://www.openstreetmap.org/copyright"
        ),
        DataSource(
            title = "OBD-Fehlercode-Lexikon",
            licenseDe = "Datensatz obd-trouble-codes (datenautor), MIT-Lizenz.",
            usedForDe = "Klartext-Beschreibungen zu ausgelesenen Diagnose-Fehlercodes (DTC).",
            linkLabel = "github.com/datenautor/obd-trouble-codes",
            url = "https://github.com/datenautor/obd-trouble-codes"
        ),
        DataSource(
            title = "Verkehrszeichen / StVO",
            licenseDe = "Amtliche Werke (§ 5 UrhG) — gemeinfrei.",
            usedForDe = "Das Schild-Lexikon gibt amtliche Verkehrszeichen und ihre Bedeutung " +
                "nach der Straßenverkehrs-Ordnung (StVO) wieder.",
            linkLabel = "gesetze-im-internet.de/stvo_2013",
            url = "https://www.gesetze-im-internet.de/stvo_2013/"
        )
    )
}
