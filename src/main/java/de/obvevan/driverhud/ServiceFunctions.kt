/*
 * Holds a fixed catalogue of vehicle service procedures to show in a menu. Each entry carries a
 * German name, a German description, a support status and whether it needs the extended STN
 * adapter. Nothing in this object carries out a procedure; the entries only describe them and
 * state their status.
 */
package de.obvevan.driverhud

/**
 * Serviceintervall-Rückstellung & Co.
 * Menü mit bekannten/geplanten Funktionen.
 */
object ServiceFunctions {
    /**
     * labelDe is German display text: MANUAL means instructions are available, PLANNED marks
     * UDS-based functions not yet built, and LOCKED marks functions withheld for security reasons.
     */
    enum class Status(val labelDe: String) {
        MANUAL("Anleitung vorhanden"),
        PLANNED("geplant (UDS)"),
        LOCKED("gesperrt/Sicherheit")
    }

    /**
     * One menu entry; name and descDe are German display text.
     */
    data class Func(
        val name: String,
        val descDe: String,
        val status: Status,
        val needsStn: Boolean,  // true = benötigt erweiterten Adapter (STN)
    )

    /**
     * Thirteen entries grouped by status: 2 MANUAL, then 10 PLANNED, then 1 LOCKED. Only the first
     * three set needsStn to false, and the single LOCKED entry is the immobilizer function.
     */
    val all: List<Func> = listOf(
        Func("Ölservice / Inspektion zurücksetzen",
            "Serviceintervall nach Öl-/Inspektionswechsel zurücksetzen. Viele Marken über Bordmenü, einige per UDS.",
            Status.MANUAL, needsStn = false),
        Func("Reifendruck (RDKS/TPMS) anlernen",
            "Sensoren nach Rad-/Reifenwechsel neu anlernen. Indirekte Systeme über Menü, direkte teils per UDS/Tool.",
            Status.MANUAL, needsStn = false),
        Func("Drosselklappe / Leerlauf anlernen (ETS)",
            "Grundstellung nach Reinigung/Batteriewechsel neu lernen. Teils Standard-OBD, teils markenspezifisch.",
            Status.PLANNED, needsStn = false),
        Func("Batterie-Registrierung (BMS)",
            "Nach Batteriewechsel neue Batterie anlernen (v. a. BMW/VAG mit Energiemanagement). Per UDS.",
            Status.PLANNED, needsStn = true),
        Func("Lenkwinkelsensor (SAS) kalibrieren",
            "Nach Spur-/Fahrwerksarbeiten Nullpunkt setzen. Per UDS-RoutineControl, markenspezifisch.",
            Status.PLANNED, needsStn = true),
        Func("Elektr. Parkbremse (EPB) Servicestellung",
            "Beläge hinten wechseln: EPB in Wartungsstellung fahren und zurücksetzen. Per UDS.",
            Status.PLANNED, needsStn = true),
        Func("DPF-Regeneration / -Reset",
            "Diesel-Partikelfilter: Rußmasse/Status, Zwangsregeneration anstoßen. Per UDS, markenspezifisch.",
            Status.PLANNED, needsStn = true),
        Func("AGR (EGR) anlernen/zurücksetzen",
            "Abgasrückführung nach Reinigung/Tausch adaptieren. Per UDS.", Status.PLANNED, needsStn = true),
        Func("Bremsen entlüften (ABS/ESP)",
            "ABS-Pumpe für die Entlüftung ansteuern (Aktuatortest). Per UDS.", Status.PLANNED, needsStn = true),
        Func("Getriebe-Adaption zurücksetzen",
            "Automatik-Adaptionswerte zurücksetzen/neu anlernen. Markenspezifisch per UDS.", Status.PLANNED, needsStn = true),
        Func("Injektor-Kodierung (Mengenabgleich)",
            "Nach Injektortausch die Einspritz-Kalibrierwerte eintragen. Markenspezifisch per UDS.", Status.PLANNED, needsStn = true),
        Func("Scheinwerfer (AFS) / Niveau kalibrieren",
            "Adaptives Licht bzw. Leuchtweite nach Reparatur kalibrieren. Per UDS.", Status.PLANNED, needsStn = true),
        Func("Wegfahrsperre / Schlüssel (Immo)",
            "Sicherheitskritisch — meist Seed/Key + PIN, oft nur Händler. Bauen wir bewusst NICHT (Diebstahlschutz).",
            Status.LOCKED, needsStn = true),
    )
}
