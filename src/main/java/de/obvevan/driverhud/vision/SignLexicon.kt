/*
 * Maps sign-model class IDs to German display texts. explain is a plain map lookup and returns
 * null for any ID outside 0..42. SignHistory relies on that null to drop unknown classes, and its
 * recentExplained maps stored IDs back through explain. Changing the keys here therefore changes
 * which detections get kept.
 */
package de.obvevan.driverhud.vision

/**
 * Klassen-IDs des Schildmodells (43 Klassen) -> deutsche Schild-Bedeutung (OSD).
 */
object SignLexicon {
    /**
     * Liest die Bedeutung einer Klassen-ID. `null` bedeutet: Klasse
     * ist unbekannt.
     */
    fun explain(classId: Int): String? = NAME_DE[classId]

    /**
     * The keys are the model's 43 class indices, matching numClasses = 43 in
     * SignRecognizer.create. A missing key makes explain return null.
     */
    val NAME_DE: Map<Int, String> = mapOf(
        0 to "Tempo 20",
        1 to "Tempo 30",
        2 to "Tempo 50",
        3 to "Tempo 60",
        4 to "Tempo 70",
        5 to "Tempo 80",
        6 to "Ende Tempo 80",
        7 to "Tempo 100",
        8 to "Tempo 120",
        9 to "Überholverbot",
        10 to "Überholverbot für LKW",
        11 to "Vorfahrt an nächster Kreuzung",
        12 to "Vorfahrtstraße",
        13 to "Vorfahrt gewähren",
        14 to "Stopp",
        15 to "Verbot für alle Fahrzeuge",
        16 to "Verbot für LKW",
        17 to "Verbot der Einfahrt",
        18 to "Gefahrstelle",
        19 to "Kurve links",
        20 to "Kurve rechts",
        21 to "Doppelkurve",
        22 to "Unebene Fahrbahn",
        23 to "Schleudergefahr",
        24 to "Fahrbahnverengung rechts",
        25 to "Baustelle",
        26 to "Lichtzeichenanlage",
        27 to "Fußgänger",
        28 to "Kinder",
        29 to "Radverkehr",
        30 to "Schnee- oder Eisglätte",
        31 to "Wildwechsel",
        32 to "Ende aller Beschränkungen",
        33 to "Rechts abbiegen",
        34 to "Links abbiegen",
        35 to "Geradeaus",
        36 to "Geradeaus oder rechts",
        37 to "Geradeaus oder links",
        38 to "Rechts vorbei",
        39 to "Links vorbei",
        40 to "Kreisverkehr",
        41 to "Ende Überholverbot",
        42 to "Ende Überholverbot für LKW",
    )
}
