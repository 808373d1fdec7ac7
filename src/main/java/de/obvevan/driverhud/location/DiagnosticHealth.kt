/*
 * Turns a single ObdData snapshot into a list of findings, each a text and a severity. check runs
 * independent blocks in a fixed order: the engine warning light, then oil and coolant temperature,
 * supply voltage and long-term fuel trim. Each adds at most one finding, and null values are
 * skipped. An empty list therefore means nothing was flagged or nothing was measured.
 */
package de.obvevan.driverhud.location

/**
 * Passiver Diagnosecheck aus aktuellen Messwerten
 * (Temperatur/Spannung/Gemischanpassung) und dem MIL-/DTC-Flag.
 */
object DiagnosticHealth {

    enum class Level { OK, WARN, CRIT }

    data class Finding(val text: String, val level: Level)

    fun check(obd: ObdData): List<Finding> {
        val out = ArrayList<Finding>()

        // Motorkontrollleuchte / gespeicherte Codes.
        if (obd.milOn == true) {
            // A null count is treated as 0, which drops the detail text. For example, 3 gives "… –
            // 3 Code(s) gespeichert".
            val n = obd.milDtcCount ?: 0
            val detail = if (n > 0) " – $n Code(s) gespeichert" else ""
            out += Finding("Motorkontrollleuchte AN$detail", Level.CRIT)
        }

        // Temperaturen gegen feste Grenzen.
        obd.oilTempC?.let { t ->
            when {
                // when takes only the first matching branch, so 135 °C yields just the CRIT
                // finding. Below 120 °C nothing is added.
                t >= 130 -> out += Finding("Öltemperatur sehr hoch ($t °C)", Level.CRIT)
                t >= 120 -> out += Finding("Öltemperatur hoch ($t °C)", Level.WARN)
            }
        }
        obd.coolantC?.let { t ->
            when {
                t >= 110 -> out += Finding("Motor zu heiß ($t °C)", Level.CRIT)
                t >= 100 -> out += Finding("Kühlmitteltemperatur hoch ($t °C)", Level.WARN)
            }
        }

        // Bordspannung nur bei laufendem Motor bewerten.
        val running = (obd.rpm ?: 0) > 400
        /**
         * Voltage is judged only when rpm is above 400. A null rpm counts as 0, so there is no
         * voltage finding at all.
         */
        obd.voltage?.let { v ->
            when {
                running && v < 11.5f -> out += Finding("Bordspannung dauerhaft niedrig (ca. %.1f V) – Ladeproblem?".format(v), Level.CRIT)
                running && v < 12.0f -> out += Finding("Bordspannung niedrig (ca. %.1f V) – Adapter ungenau?".format(v), Level.WARN)
            }
        }

        // Langzeit-Gemischanpassung (mager = Falschluft/Sensor).
        obd.ltftPct?.let { l ->
            when {
                // Values strictly between -12 and 12 add nothing. For example, -15 fails both lean
                // checks and lands on the rich WARN.
                l >= 20 -> out += Finding("Gemisch stark mager (LTFT +$l %) – Falschluft/Sensor?", Level.CRIT)
                l >= 12 -> out += Finding("Gemisch mager (LTFT +$l %)", Level.WARN)
                l <= -20 -> out += Finding("Gemisch stark fett (LTFT $l %)", Level.CRIT)
                l <= -12 -> out += Finding("Gemisch fett (LTFT $l %)", Level.WARN)
            }
        }
        return out
    }
}
