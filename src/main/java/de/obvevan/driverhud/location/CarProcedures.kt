/*
 * Holds a fixed catalogue of manual service routines, grouped by brand. Each brand has a key, a
 * display label and a list of procedures, and each procedure is a series of ordered steps with an
 * optional note. universal holds routines not tied to any maker and sits outside brands, so
 * forMaker can never return it and callers must read it directly. forMaker turns a maker string
 * into one of the brand keys using prefix, exact or set checks, then looks that key up in brands.
 * Nothing here changes after initialisation.
 */
package de.obvevan.driverhud.location

/**
 * Katalog manuell durchführbarer Wartungs-Handgriffe je Marke (nur lesen, kein OBD-Schreibzugriff).
 * [forMaker] ordnet die Herstellernamen aus [ObdVin.decodeMaker] einer Marke zu.
 */
object CarProcedures {

    /**
     * steps are listed in the order the driver performs them; note is optional and is left at its
     * default in most entries below.
     */
    data class Procedure(val title: String, val steps: List<String>, val note: String = "")

    /**
     * key is the value forMaker matches against; label names the makes that share the same reset
     * routine.
     */
    data class Brand(val key: String, val label: String, val procedures: List<Procedure>)

    /**
     * Not part of brands, so a lookup by key never yields this entry.
     */
    val universal = Brand(
        "universal", "Allgemein", listOf(
            Procedure(
                "Reifendruck-Kontrolle anlernen",
                listOf(
                    "Reifendruck aller Räder kalt nach Türaufkleber einstellen",
                    "Zündung ein, Menü Fahrzeug → Reifendruck öffnen",
                    "„Anlernen“ bzw. „Speichern“ bestätigen und einige Minuten fahren",
                ),
            ),
            Procedure(
                "Fensterheber nach Batteriewechsel anlernen",
                listOf(
                    "Fenster ganz schließen und Taste 3 s gehalten lassen",
                    "Fenster ganz öffnen und Taste erneut 3 s halten",
                ),
                "Je Fenster wiederholen.",
            ),
        )
    )

    /**
     * Every key that forMaker's when can produce must appear here; if one is missing, the first
     * call in forMaker throws NoSuchElementException.
     */
    val brands = listOf(
        Brand(
            "vag", "VW / Audi / Seat / Škoda", listOf(
                Procedure(
                    "Service-Anzeige zurücksetzen",
                    listOf(
                        "Zündung ein",
                        "Kombiinstrument: Menü Einstellungen → Service",
                        "„Zurücksetzen“ wählen und bestätigen",
                    ),
                    "Ältere Modelle: Tageskilometer-Taste halten und Zündung einschalten.",
                ),
            )
        ),
        Brand(
            "bmw", "BMW / MINI", listOf(
                Procedure(
                    "Service-Bedarf zurücksetzen",
                    listOf(
                        "Zündung ein, Motor aus",
                        "Tageskilometer-Taste halten, bis Servicedaten erscheinen",
                        "Eintrag wählen und „Zurücksetzen?“ mit Halten der Taste bestätigen",
                    ),
                ),
            )
        ),
        Brand(
            "mercedes", "Mercedes-Benz / smart", listOf(
                Procedure(
                    "ASSYST-Service zurücksetzen",
                    listOf(
                        "Zündung ein",
                        "Menü Service → ASSYST PLUS → Service-Termine",
                        "„Service vollständig“ wählen und bestätigen",
                    ),
                ),
            )
        ),
        Brand(
            "stellantis", "Opel / Peugeot / Citroën / Fiat", listOf(
                Procedure(
                    "Service-Intervall zurücksetzen",
                    listOf(
                        "Zündung aus",
                        "Tageskilometer-Taste halten und Zündung einschalten",
                        "Taste halten, bis die Anzeige auf Null springt",
                    ),
                ),
            )
        ),
        Brand(
            "renault", "Renault / Dacia / Nissan", listOf(
                Procedure(
                    "Öl-Service zurücksetzen",
                    listOf(
                        "Zündung ein",
                        "Tageskilometer-Taste ca. 10 s halten, bis die Anzeige blinkt",
                    ),
                ),
            )
        ),
        Brand(
            "ford", "Ford", listOf(
                Procedure(
                    "Öl-Wechsel-Anzeige zurücksetzen",
                    listOf(
                        "Zündung ein",
                        "Menü Einstellungen → Fahrzeug → Ölwechsel",
                        "OK halten, bis „Zurückgesetzt“ erscheint",
                    ),
                ),
            )
        ),
        Brand(
            "toyota", "Toyota / Lexus", listOf(
                Procedure(
                    "Wartungshinweis zurücksetzen",
                    listOf(
                        "Zündung ein, Anzeige auf Gesamtkilometer",
                        "Zündung aus, Trip-Taste halten",
                        "Zündung ein und Taste halten, bis „000000“ erscheint",
                    ),
                ),
            )
        ),
        Brand(
            "hyundai", "Hyundai / Kia", listOf(
                Procedure(
                    "Service-Intervall zurücksetzen",
                    listOf(
                        "Zündung ein",
                        "Menü Benutzereinstellungen → Service-Intervall",
                        "„Zurücksetzen“ wählen und mit OK bestätigen",
                    ),
                ),
            )
        ),
        Brand(
            "volvo", "Volvo / Polestar", listOf(
                Procedure(
                    "Service-Erinnerung zurücksetzen",
                    listOf(
                        "Zündung Stellung I",
                        "Trip-Taste halten und Zündung Stellung II",
                        "Halten, bis die Service-Lampe blinkt und erlischt",
                    ),
                ),
            )
        ),
    )

    /** Marke zu einem Herstellernamen aus [ObdVin.decodeMaker]; null = nur [universal]. */
    fun forMaker(maker: String?): Brand? {
        // Branches are checked top to bottom and the first match wins. A null maker and an unknown
        // maker both return null from inside the when, skipping the lookup.
        val key = when {
            maker == null -> return null
            // Any name beginning with VW or Audi matches, while SEAT and Škoda must match exactly,
            // including case and the diacritic; "Seat", for example, falls through to null.
            maker.startsWith("VW") || maker.startsWith("Audi") || maker == "SEAT" || maker == "Škoda" -> "vag"
            maker.startsWith("BMW") || maker == "MINI" -> "bmw"
            maker == "Mercedes-Benz" || maker == "smart" -> "mercedes"
            // DS, Alfa Romeo, Lancia and Jeep also map to stellantis, though the label names only
            // four makes.
            maker in setOf("Opel", "Peugeot", "Citroën", "DS", "Fiat", "Alfa Romeo", "Lancia", "Jeep") -> "stellantis"
            // Renault is a prefix check, but Dacia and Nissan must match exactly.
            maker.startsWith("Renault") || maker == "Dacia" || maker == "Nissan" -> "renault"
            // Any name starting with "Ford" matches, with no exact-name alternative.
            maker.startsWith("Ford") -> "ford"
            maker == "Toyota" || maker == "Lexus" -> "toyota"
            maker == "Hyundai" || maker == "Kia" -> "hyundai"
            maker == "Volvo" || maker == "Polestar" -> "volvo"
            else -> return null
        }
        // Worked example: "Kia" gives the key "hyundai", which returns the brand labelled "Hyundai
        // / Kia". Every key produced above exists in brands, so first finds a match as the
        // catalogue stands.
        return brands.first { it.key == key }
    }
}
