package de.obvevan.driverhud.location

/**
 * Herstellerspezifisches UDS-Diagnose-Profil als reines Datenpaket,
 * das aus einem Pack-Text geparst wird.
 *
 * Format eines Pack-Textes (`#`-Kommentare erlaubt, `key=value` nur
 * vor der ersten Sektion, Sektionszeilen mit `;` getrennt):
 * ```
 * key=psa-peugeot-208
 * name=Peugeot 208 (B81, 1.2 i3 PureTech)
 * match=VF3,VR3,VF7
 * [ecu]
 * EMS;7E0
 * [pid]
 * EMS;0140;Coolant temp;°C;1;1;-40
 * [routine]
 * EPB: Service-Modus (Bremse lösen);EPB;Nur im Stand, Handbremse drauf.;confirm
 * ```
 */
data class VehiclePack(
    val key: String,
    val name: String,
    /** VIN-WMI-Praefixe, bei denen dieses Pack angeboten wird. */
    val match: List<String>,
    val ecus: List<Ecu>,
    val pids: List<ExtPid>,
    val routines: List<Routine>,
) {
    data class Ecu(val name: String, val header: String)

    /** Ein erweiterter PID; bytes/scale/offset stehen fest, keine Token-Auswertung. */
    data class ExtPid(
        val ecu: String,
        val pid: String,
        val name: String,
        val unit: String,
        val bytes: Int,
        val scale: Double,
        val offset: Double,
    )

    /** Routine mit Hinweis (`note`) und Sicherheitsstufe (`safety`). */
    data class Routine(
        val name: String,
        val ecu: String,
        val note: String,
        val safety: String,
    )

    /** Hat dieses Pack irgendwas zu `vin` (WMI-Praefix, case-insensitiv)? */
    fun matches(vin: String?): Boolean {
        if (vin.isNullOrBlank()) return false
        val wmi = vin.take(3).uppercase()
        /**
         * Blank entries are skipped because an empty prefix would match every VIN. A prefix
         * shorter than three characters matches more widely.
         */
        return match.any { it.isNotBlank() && wmi.startsWith(it.uppercase()) }
    }

    /** Header fuer einen ECU-Namen, null wenn unbekannt. */
    fun headerFor(ecuName: String): String? =
        ecus.firstOrNull { it.name == ecuName }?.header

    companion object {

        /**
         * Liest den PID-Wert aus `data` via fester byte/scale/offset-Formel
         * (`(A*{scale} + {offset})`, A = die ersten `bytes` Bytes big-endian).
         * Null wenn `data` zu kurz oder `bytes` <= 0.
         */
        fun value(pid: ExtPid, data: IntArray): Double? {
            if (data.size < pid.bytes || pid.bytes <= 0) return null
            var a = 0L
            // Big-endian over the first `bytes` entries, each masked to 0..255. Example: bytes=1,
            // data [0x5A] gives A=90, so 90*1 - 40 = 50 °C for the coolant line.
            for (i in 0 until pid.bytes) a = (a shl 8) or (data[i].toLong() and 0xFF)
            return a.toDouble() * pid.scale + pid.offset
        }

        /**
         * Parst einen Pack-Text (`#`-Kommentare, `[sec]`, `key=value`,
         * ecu/pid/routine-Zeilen nach `;`). Fehlende Pflichtfelder (key/
         * name) ergeben null; unparsbare PID-Zahlen oder zu kurze Zeilen
         * lassen die betroffene Zeile weg.
         */
        fun parse(text: String): VehiclePack? {
            var pkey = ""; var pname = ""
            var match = emptyList<String>()
            val ecus = ArrayList<Ecu>(); val pids = ArrayList<ExtPid>(); val routines = ArrayList<Routine>()
            var section = ""
            for (raw in text.lineSequence()) {
                val line = raw.trim()
                if (line.isEmpty() || line.startsWith("#")) continue
                // Section names are lowercased. Lines under an unknown section are ignored, as are
                // key=value lines after the first section.
                if (line.startsWith("[") && line.endsWith("]")) { section = line.substring(1, line.length - 1).lowercase(); continue }
                if (section.isEmpty()) {
                    // Lines without '=' or with an empty key are skipped. The value may contain
                    // further '='.
                    val eq = line.indexOf('='); if (eq <= 0) continue
                    val k = line.substring(0, eq).trim().lowercase(); val v = line.substring(eq + 1).trim()
                    // A repeated key overwrites the earlier value, and unknown keys are ignored.
                    when (k) { "key" -> pkey = v; "name" -> pname = v; "match" -> match = v.split(',').map { it.trim() }.filter { it.isNotEmpty() } }
                    continue
                }
                val p = line.split(';')
                // A number that fails to parse triggers `continue` inside the argument list, so
                // that whole PID line is dropped. Fields cannot contain ';', and extra fields are
                // ignored.
                when (section) {
                    "ecu" -> if (p.size >= 2) ecus.add(Ecu(p[0].trim(), p[1].trim()))
                    "pid" -> if (p.size >= 7) pids.add(ExtPid(
                        ecu = p[0].trim(), pid = p[1].trim().uppercase(),
                        name = p[2].trim(), unit = p[3].trim(),
                        bytes = p[4].trim().toIntOrNull() ?: continue,
                        scale = p[5].trim().toDoubleOrNull() ?: continue,
                        offset = p[6].trim().toDoubleOrNull() ?: continue,
                    ))
                    "routine" -> if (p.size >= 4) routines.add(Routine(p[0].trim(), p[1].trim(), p[2].trim(), p[3].trim()))
                }
            }
            // Parsed sections are discarded when key or name is missing. Empty ecu, pid and
            // routine lists are allowed.
            if (pkey.isBlank() || pname.isBlank()) return null
            return VehiclePack(pkey, pname, match, ecus, pids, routines)
        }
    }
}
