package de.obvevan.driverhud.location

/**
 * Plain-text reports built from the car's OBD2 data:
 *
 *  - **Car report**  — what we learn about *this* car (computer + live state).
 *  - **Used-car inspection** — a pre-purchase check read from the car's memory.
 *  - **Full dump** — every known OBD2 value in one report.
 *
 * Pure Kotlin: it formats the current OBD2 readings and fault codes into
 * plain-text reports.
 */
object CarReport {

    // -- model ----------------------------------------------------------------

    enum class Level { INFO, OK, WARN, CRIT }

    /**
     * A Line without an explicit level is INFO. INFO is the lowest level, so it never raises a
     * report's verdict.
     */
    data class Line(val label: String, val value: String, val level: Level = Level.INFO)

    data class Report(
        val title: String,
        val vehicle: String,
        val lines: List<Line>,
        /** Short overall verdict, e.g. "Keine Auffälligkeiten". */
        val verdict: String,
        val verdictLevel: Level,
    )

    /** Human names for the common OBD2 mode-01 PIDs, used in the dump report. */
    private val PID_NAMES = mapOf(
        0x01 to "Monitorstatus", 0x03 to "Kraftstoffsystem", 0x04 to "Motorlast",
        0x05 to "Kühlmittel", 0x06 to "STFT B1", 0x07 to "LTFT B1",
        0x08 to "STFT B2", 0x09 to "LTFT B2", 0x0A to "Kraftstoffdruck",
        0x0B to "Ansaugdruck", 0x0C to "Drehzahl", 0x0D to "Tempo",
        0x0E to "Zündzeitpunkt", 0x0F to "Ansaugluft", 0x10 to "Luftmasse",
        0x11 to "Drosselklappe", 0x13 to "O2-Sensoren", 0x1C to "OBD-Standard",
        0x1F to "Laufzeit", 0x21 to "Strecke mit MIL", 0x2F to "Tankfüllstand",
        0x31 to "Strecke seit Reset", 0x33 to "Luftdruck", 0x3C to "Kat-Temperatur",
        0x42 to "Steuergerätspannung", 0x43 to "abs. Last", 0x44 to "Lambda",
        0x46 to "Außentemp", 0x5C to "Öltemp",
    )

    // -- car report -----------------------------------------------------------

    /**
     * What the car's own sensors say *right now*: vehicle identity, mil state,
     * a compact live snapshot, and a quick health verdict. [vehicle] is a
     * pre-joined name (e.g. "AUDI A8 3.0 TDI").
     */
    fun myCar(obd: ObdData, dtc: ObdDtcState, vehicle: String): Report {
        val lines = mutableListOf<Line>()
        lines += Line("Verbindung", if (obd.connected) "OBD verbunden" else "kein Adapter",
            if (obd.connected) Level.OK else Level.WARN)
        obd.ecuName?.let { lines += Line("Steuergerät", it) }
        obd.calId?.let { lines += Line("Kalibrier-ID", it) }
        obd.supportedPidCount?.let { lines += Line("Fähigkeiten", "$it Live-Werte unterstützt") }

        /**
         * milOn is nullable. Unknown (null) is shown as "aus" with OK level, the same as a
         * confirmed off.
         */
        lines += Line("Check-Engine (MIL)", if (obd.milOn == true) "AN" else "aus",
            if (obd.milOn == true) Level.CRIT else Level.OK)
        readinessLine(obd)?.let { lines += it }
        /**
         * Each health finding becomes its own line, so a CRIT finding raises the overall verdict.
         */
        DiagnosticHealth.check(obd).forEach {
            lines += Line("Diagnose", it.text, mapHealth(it.level))
        }

        obd.coolantC?.let { lines += Line("Kühlmittel", "$it °C") }
        obd.oilTempC?.let { lines += Line("Öltemperatur", "$it °C") }
        obd.voltage?.let { lines += Line("Bordspannung", "%.1f V (ca.)".format(it)) }
        obd.fuelPct?.let { lines += Line("Tank", "$it %") }

        /**
         * maxOfOrNull compares Level by declaration order (INFO < OK < WARN < CRIT), so reordering
         * the enum changes every verdict. The "Verbindung" line is always added, so the list is
         * never empty and the OK fallback is never used here. If every line were INFO, worst would
         * be INFO and the else branch would apply.
         */
        val worst = lines.maxOfOrNull { it.level } ?: Level.OK
        val verdict = when (worst) {
            Level.CRIT -> "Es liegen Auffälligkeiten vor — bitte prüfen."
            Level.WARN -> "Kleinere Hinweise — im Blick behalten."
            else -> "Keine Auffälligkeiten gefunden."
        }
        return Report("Mein Auto", vehicle, lines, verdict, worst)
    }

    // -- used-car inspection ---------------------------------------------------

    /**
     * A pre-purchase check read from the controller's memory. Flags what OBD2
     * can actually reveal (stored/pending codes, readiness, MIL) and is honest
     * about what it *cannot*: the odometer needs UDS.
     */
    fun inspection(obd: ObdData, dtc: ObdDtcState, vehicle: String): Report {
        val lines = mutableListOf<Line>()
        val stored = dtc.dtcs.size
        val pending = dtc.pending.size
        val permanent = dtc.permanent.size

        if (dtc.hasRead) {
            lines += Line("Fehlercodes gespeichert", "$stored",
                if (stored > 0) Level.WARN else Level.OK)
            // Pending and permanent counts appear only when non-zero, while the stored count is
            // always shown, including 0 as OK.
            if (pending > 0) lines += Line("Vorläufige Codes", "$pending (Fehler bahnt sich an)", Level.WARN)
            if (permanent > 0) lines += Line("Permanente Codes",
                "$permanent — NICHT löschbar, echter (Abgas-)Fehler vorhanden", Level.CRIT)
        } else {
            lines += Line("Fehlerspeicher", "noch nicht ausgelesen", Level.INFO)
        }
        lines += Line("Check-Engine (MIL)", if (obd.milOn == true) "AN" else "aus",
            if (obd.milOn == true) Level.CRIT else Level.OK)

        val milDist = obd.distMilKm
        // A zero or unknown distance adds no line. Only a positive distance driven with the MIL on
        // counts as a past or present fault.
        if (milDist != null && milDist > 0) {
            lines += Line("⚠ Strecke mit MIL", "$milDist km mit Motorkontrollleuchte " +
                "gefahren — Fehler bestand/besteht.", Level.WARN)
        }

        val readiness = obd.readiness
        if (readiness != null) {
            lines += readinessLine(obd)!!
            // Cleared-codes heuristic: nothing stored (once read) but readiness wiped.
            if (readiness.notReadyCount >= 2 && dtc.hasRead && stored == 0 && obd.milOn != true) {
                lines += Line("⚠ Manipulations-Hinweis",
                    "Speicher leer, aber ${readiness.notReadyCount} Monitore nicht " +
                    "bereit — der Fehlerspeicher wurde möglicherweise kurz zuvor gelöscht " +
                    "(kann Fehler verbergen). Auch nach Batteriewechsel möglich. Vor Kauf: " +
                    "ein paar Tage fahren und erneut prüfen.", Level.WARN)
            }
        }
        // Internal consistency: codes present but no MIL — warning lamp dead/disconnected.
        if (obd.milOn != true && stored > 0) {
            lines += Line("⚠ Inkonsistenz",
                "Codes gespeichert, aber Motorkontrollleuchte aus — Lampe defekt/abgeklemmt?",
                Level.WARN)
        }
        // Only permanent codes are present while the stored list is empty. This matches the report
        // text: stored codes were cleared but permanent ones were not.
        if (permanent > 0 && stored == 0) {
            lines += Line("⚠ Manipulations-Hinweis",
                "Gespeicherte Codes gelöscht, aber permanente Codes bleiben — es gab einen echten Fehler.",
                Level.CRIT)
        }

        // Health findings are checked again here, so they also feed the inspection verdict.
        DiagnosticHealth.check(obd).forEach {
            lines += Line("Diagnose", it.text, mapHealth(it.level))
        }

        // The honest limitation: no odometer without UDS.
        lines += Line("Laufleistung", "über Standard-OBD nicht prüfbar " +
            "(Tacho/UDS nötig)", Level.INFO)

        val worst = lines.maxOfOrNull { it.level } ?: Level.OK
        val verdict = when (worst) {
            Level.CRIT -> "Auffällig — vor dem Kauf genau prüfen/Werkstatt."
            Level.WARN -> "Mit Vorsicht — Hinweise abklären."
            else -> "Unauffällig im OBD-Check (ersetzt keine Werkstattprüfung)."
        }
        return Report("Auto-Test (Gebrauchtwagen)", vehicle, lines, verdict, worst)
    }

    // -- full diagnostic dump ---------------------------------------------------

    /** Add a labelled line only when a value is known. */
    private fun MutableList<Line>.addIfSet(label: String, value: String?) {
        if (value != null) add(Line(label, value))
    }

    /**
     * Everything the car reports via standard OBD2, in one detailed plain-text
     * report. Not limited to notable values — every known live signal (oil/coolant
     * temps, fuel trims, load, pressures …), identity (ECU, CALID, CVN), all
     * readiness monitors, and the raw list of supported PIDs.
     */
    fun fullDump(obd: ObdData, dtc: ObdDtcState, vehicle: String): Report {
        val lines = mutableListOf<Line>()
        obd.ecuName?.let { lines += Line("Steuergerät", it) }
        obd.calId?.let { lines += Line("Kalibrier-ID (CALID)", it) }
        obd.cvn?.let { lines += Line("CVN (Prüfsumme)", it) }
        lines += Line("Check-Engine (MIL)", if (obd.milOn == true) "AN" else "aus",
            if (obd.milOn == true) Level.CRIT else Level.OK)
        readinessLine(obd)?.let { lines += it }

        lines.addIfSet("Drehzahl", obd.rpm?.let { "$it 1/min" })
        lines.addIfSet("Tempo", obd.speedKmh?.let { "$it km/h" })
        lines.addIfSet("Kühlmittel", obd.coolantC?.let { "$it °C" })
        lines.addIfSet("Öltemperatur", obd.oilTempC?.let { "$it °C" })
        lines.addIfSet("Ansauglufttemp.", obd.intakeC?.let { "$it °C" })
        lines.addIfSet("Außentemp.", obd.ambientC?.let { "$it °C" })
        lines.addIfSet("Motorlast", obd.loadPct?.let { "$it %" })
        lines.addIfSet("Drosselklappe", obd.throttlePct?.let { "$it %" })
        lines.addIfSet("Tankfüllstand", obd.fuelPct?.let { "$it %" })
        lines.addIfSet("Ansaugdruck (MAP)", obd.mapKpa?.let { "$it kPa" })
        lines.addIfSet("STFT (kurz)", obd.stftPct?.let { "$it %" })
        lines.addIfSet("LTFT (lang)", obd.ltftPct?.let { "$it %" })
        lines.addIfSet("Bordspannung", obd.voltage?.let { "%.1f V (ca.)".format(it) })
        // Only one consumption line is added. L/100km is preferred, and L/h is used only when
        // consumptionL100 is null.
        lines.addIfSet(
            "Verbrauch",
            obd.consumptionL100?.let { "%.1f L/100km".format(it) }
                ?: obd.fuelRateLh?.let { "%.1f L/h".format(it) },
        )
        // Minutes are not wrapped into hours. For example, 3725 s becomes "62:05 min".
        lines.addIfSet("Laufzeit", obd.runtimeS?.let { "%d:%02d min".format(it / 60, it % 60) })
        lines.addIfSet("Strecke seit Reset", obd.distClearedKm?.let { "$it km" })
        lines.addIfSet("Zündzeitpunkt", obd.timingAdv?.let { "$it ° vOT" })
        lines.addIfSet("Luftdruck (Baro)", obd.baroKpa?.let { "$it kPa" })
        lines.addIfSet("Kraftstoffdruck", obd.fuelPressKpa?.let { "$it kPa" })
        lines.addIfSet("Kat-Temperatur", obd.catTempC?.let { "$it °C" })
        lines.addIfSet("Strecke mit MIL", obd.distMilKm?.let { "$it km" })
        lines.addIfSet("Gang (geschätzt)", obd.gear?.toString())

        // Fault codes from the last read.
        if (dtc.hasRead) {
            lines += Line("Codes gespeichert", if (dtc.dtcs.isEmpty()) "keine" else dtc.dtcs.joinToString(", "),
                if (dtc.dtcs.isEmpty()) Level.OK else Level.WARN)
            if (dtc.pending.isNotEmpty()) lines += Line("Codes vorläufig", dtc.pending.joinToString(", "), Level.WARN)
            if (dtc.permanent.isNotEmpty()) lines += Line("Codes permanent", dtc.permanent.joinToString(", "), Level.CRIT)
            // Freeze data is shown only after a read, next to the codes it belongs to.
            dtc.freeze?.let { lines += Line("Im Fehlermoment", it) }
        }

        // Readiness monitors — every supported one, not just the verdict line.
        obd.readiness?.let { r ->
            lines += Line("Zündart", if (r.compressionIgnition) "Diesel" else "Otto")
            // Unsupported monitors are omitted. A monitor that is not ready is only INFO here,
            // unlike the WARN readiness line above.
            r.monitors.filter { it.supported }.forEach { m ->
                lines += Line("Monitor ${m.name}", if (m.ready) "bereit" else "nicht bereit",
                    if (m.ready) Level.OK else Level.INFO)
            }
        }

        // The raw fingerprint: which PID mode-01 services the ECU answers.
        if (obd.supportedPids.isNotEmpty()) {
            lines += Line("Unterstützte PIDs", "${obd.supportedPids.size} (Mode 01)")
            // Each PID is shown as two-digit hex, with its name appended when PID_NAMES knows it.
            // For example, 0x0C becomes "0x0C (Drehzahl)", and an unlisted 0x50 becomes just
            // "0x50".
            lines += Line("PID-Liste",
                obd.supportedPids.joinToString(", ") { pid ->
                    val name = PID_NAMES[pid]
                    "0x%02X".format(pid) + (if (name != null) " ($name)" else "")
                })
        }

        // The dump's verdict level is always INFO, even when lines above are WARN or CRIT.
        return Report("Komplett-Auslese", vehicle, lines,
            "Vollständiger OBD-Datensatz (siehe oben).", Level.INFO)
    }

    // -- plain-text -------------------------------------------------------------

    fun toText(r: Report, dateLine: String): String = buildString {
        append("DriverHUD — ${r.title}\n")
        append("$dateLine\n")
        append("Fahrzeug: ${r.vehicle}\n\n")
        r.lines.forEach { l ->
            val tag = when (l.level) {
                Level.CRIT -> "[!]"
                Level.WARN -> "[~]"
                Level.OK -> "[ok]"
                Level.INFO -> "[i]"
            }
            append("$tag ${l.label}: ${l.value}\n")
        }
        append("\nFazit: ${r.verdict}\n")
        append("(Hinweis: OBD-Auswertung, ersetzt keine Werkstatt-/HU-Prüfung.)\n")
    }

    // -- helpers ----------------------------------------------------------------

    private fun readinessLine(obd: ObdData): Line? {
        val r = obd.readiness ?: return null
        // Only ALMOST uses a fixed "1 Monitor offen". NOT_READY uses the actual notReadyCount.
        return when (r.verdict) {
            Readiness.Verdict.READY ->
                Line("AU-Bereitschaft", "bereit (${r.supportedCount} Monitore)", Level.OK)
            Readiness.Verdict.ALMOST ->
                Line("AU-Bereitschaft", "fast — 1 Monitor offen", Level.WARN)
            Readiness.Verdict.NOT_READY ->
                Line("AU-Bereitschaft", "nicht bereit — ${r.notReadyCount} Monitore offen", Level.WARN)
        }
    }

    /**
     * The when is exhaustive over DiagnosticHealth.Level, so adding a level there fails to compile
     * until it is mapped here. INFO is never produced.
     */
    private fun mapHealth(l: DiagnosticHealth.Level): Level = when (l) {
        DiagnosticHealth.Level.CRIT -> Level.CRIT
        DiagnosticHealth.Level.WARN -> Level.WARN
        DiagnosticHealth.Level.OK -> Level.OK
    }
}
