package de.obvevan.driverhud.location

import java.util.Locale

/**
 * VIN-Dekodierung ohne Internet/Dienst:
 *
 * - Parsen der VIN aus der ELM327-Antwort auf Mode 09 PID 02 (kombiniert auch
 *   mehrteilige ISO-TP-Frames und "0:"-Zeilenpräfixe von Sammelantworten).
 * - Hersteller aus der WMI (VIN Stellen 1-3) über eine kleine Tabelle.
 * - Herstellungsjahr aus VIN Stelle 10 (30-Jahre-Zyklus).
 * - VAG-Untertypenschlüssel (VIN Stellen 7-8, z. B. "8K" = Audi A4 B8) auf
 *   einen Modellnamen.
 */
object ObdVin {

    /** Extrahiert die VIN aus der ELM327-Hex-Antwort, sonst null. */
    fun parseVin(response: String): String? {
        // Splitting on every non-hex run and keeping only two-character tokens drops line prefixes
        // like "0:" and words in the reply, so multi-frame answers become one flat byte list.
        val tokens = response.split(Regex("[^0-9A-Fa-f]+"))
            .filter { it.length == 2 }
            .map { it.uppercase(Locale.ROOT) }
        // '49 02' ist der Service/PID-Echo vor den Datenbytes.
        val k = (0 until tokens.size - 1).firstOrNull {
            tokens[it] == "49" && tokens[it + 1] == "02"
        } ?: return null
        // Older protocols repeat the echo and a line counter on every reply line ("49 02 03 ...");
        // those bytes are no VIN characters.
        val data = tokens.drop(k + 2).joinToString(" ").replace(Regex("\\b49 02 [0-9A-F]{2}\\b"), "")
            .split(" ").filter { it.isNotEmpty() }
        // A leading 01 right after the echo is treated as the data-item count, not as a VIN
        // character.
        val body = if (data.isNotEmpty() && data[0] == "01") data.drop(1) else data
        // Each byte is read as a character code, and bytes that are not letters or digits vanish
        // here. Example: 57 41 55 gives "WAU".
        val vin = body.map { it.toInt(16).toChar() }
            .filter { it.isLetterOrDigit() }
            .joinToString("")
        // Fewer than 11 or more than 17 characters yields null, while 11 to 16 are returned as
        // they are, so callers can get a VIN shorter than 17.
        return vin.takeIf { it.length in 11..17 }
    }

    /** Hersteller aus der WMI, null wenn unbekannt. */
    fun decodeMaker(vin: String): String? {
        // Anything shorter than 3 characters has no complete WMI.
        if (vin.length < 3) return null
        // The lookup ignores case because all table keys are uppercase.
        return WMI[vin.take(3).uppercase(Locale.ROOT)]
    }

    /**
     * Herstellungsjahr aus VIN Stelle 10. Der Code wiederholt sich alle 30
     * Jahre (1980-2009, dann 2010-2039); gewählt wird das späteste Jahr, das
     * höchstens ein Jahr nach currentYear liegt, sonst null.
     */
    fun decodeModelYear(vin: String, currentYear: Int = 2026): Int? {
        // Position 10 is index 9.
        if (vin.length < 10) return null
        // I, O, Q, U, Z and 0 are not in the table and yield null.
        val base = YEAR_BASE[vin[9].uppercaseChar()] ?: return null
        // Example with currentYear 2026: 'A' gives 1980 or 2010 and returns 2010. '7' gives 2007
        // or 2037, and 2037 is above 2027, so it returns 2007.
        val candidates = listOf(base, base + 30).filter { it <= currentYear + 1 }
        return candidates.maxOrNull()
    }

    /** VAG-Modellname aus VIN Stellen 7-8 (Untertypenschlüssel), falls bekannt. */
    fun decodeVagModel(vin: String): String? {
        if (vin.length < 8) return null
        val maker = decodeMaker(vin) ?: return null
        // The maker must start with Audi, VW or Porsche, or equal SEAT or Škoda. "VW Nutzf." and
        // "Audi (RS)" pass through the prefix check.
        if (!(maker.startsWith("Audi") || maker.startsWith("VW") || maker == "SEAT" ||
                maker == "Škoda" || maker.startsWith("Porsche"))
        ) return null
        // Positions 7-8 are indices 6 and 7, because the end index of substring is exclusive.
        return VAG_TYPE[vin.substring(6, 8).uppercase(Locale.ROOT)]
    }

    /** Roher VAG-Untertypenschlüssel (Stellen 7-8) für den Diagnose-Screen. */
    fun vagTypeCode(vin: String): String? =
        if (vin.length < 8) null else decodeMaker(vin)?.let {
            // This uses the same maker filter as decodeVagModel, so the two lists must be changed
            // together. The raw code is returned even if VAG_TYPE has no entry for it.
            if (it.startsWith("Audi") || it.startsWith("VW") || it == "SEAT" ||
                it == "Škoda" || it.startsWith("Porsche")
            ) vin.substring(6, 8).uppercase(Locale.ROOT) else null
        }

    // VIN Stelle 10 -> Jahr-Basis (A-H 1980-87, J-N 88-92, P 93, R 94,
    // S-T 95-96, V-Y 97-00, 1-9 2001-09; Buchstaben I, O, Q, U, Z sind ungültig).
    private val YEAR_BASE: Map<Char, Int> = buildMap {
        // The order of this string defines the years: index i maps to 1980 + i, so adding or
        // removing a character shifts every later year.
        val codes = "ABCDEFGHJKLMNPRSTVWXY123456789"
        for ((i, c) in codes.withIndex()) put(c, 1980 + i)
    }

    // Untertypenschlüssel (VIN 7-8) -> Modellname.
    private val VAG_TYPE: Map<String, String> = mapOf(
        // VW
        "1J" to "VW Golf IV", "1K" to "VW Golf V", "5K" to "VW Golf VI",
        "AU" to "VW Golf VII", "CD" to "VW Golf VIII",
        "9N" to "VW Polo (9N)", "6R" to "VW Polo (6R)", "AW" to "VW Polo (AW)",
        "3B" to "VW Passat (3B)", "3C" to "VW Passat (B6/B7)", "3G" to "VW Passat (B8)",
        "1T" to "VW Touran", "5N" to "VW Tiguan", "AD" to "VW Tiguan (AD)",
        "7L" to "VW Touareg (7L)", "7P" to "VW Touareg (7P)",
        // Audi
        "8L" to "Audi A3 (8L)", "8P" to "Audi A3 (8P)", "8V" to "Audi A3 (8V)",
        "8Y" to "Audi A3 (8Y)",
        "8E" to "Audi A4 (B6/B7)", "8H" to "Audi A4 Cabrio",
        "8K" to "Audi A4 (B8)", "8W" to "Audi A4 (B9)", "8D" to "Audi A4 (B5)",
        "8X" to "Audi A1 (8X)", "GB" to "Audi A1 (GB)",
        "4B" to "Audi A6 (C5)", "4F" to "Audi A6 (C6)", "4G" to "Audi A6 (C7)",
        "4A" to "Audi A6 (C8)", "4E" to "Audi A8 (D3)", "4H" to "Audi A8 (D4)",
        "8N" to "Audi TT (8N)", "8J" to "Audi TT (8J)", "FV" to "Audi TT (8S)",
        "8U" to "Audi Q3 (8U)", "8R" to "Audi Q5 (8R)", "FY" to "Audi Q5 (FY)",
        "4L" to "Audi Q7 (4L)", "4M" to "Audi Q7 (4M)",
        // SEAT
        "1P" to "SEAT Leon (1P)", "5F" to "SEAT Leon (5F)",
        "6J" to "SEAT Ibiza (6J)", "KJ" to "SEAT Ibiza (KJ)",
        // Škoda
        "1Z" to "Škoda Octavia (1Z)", "5E" to "Škoda Octavia (5E)",
        "5J" to "Škoda Fabia", "NX" to "Škoda Kamiq",
    )

    // WMI (VIN Stellen 1-3) -> Hersteller.
    private val WMI: Map<String, String> = mapOf(
        // VW-Konzern
        "WAU" to "Audi", "WA1" to "Audi", "TRU" to "Audi", "WUA" to "Audi (RS)",
        "93U" to "Audi", "WVW" to "VW", "WV1" to "VW Nutzf.", "WV2" to "VW Bus",
        "1VW" to "VW", "3VW" to "VW", "9BW" to "VW", "WVG" to "VW", "AAV" to "VW",
        "TMB" to "Škoda", "TMP" to "Škoda", "VSS" to "SEAT", "VSX" to "SEAT",
        "WP0" to "Porsche", "WP1" to "Porsche",
        // BMW-Konzern
        "WBA" to "BMW", "WBS" to "BMW M", "WBY" to "BMW i", "WBX" to "BMW",
        "4US" to "BMW", "5UX" to "BMW", "WMW" to "MINI", "WMA" to "MAN",
        // Daimler
        "WDB" to "Mercedes-Benz", "WDD" to "Mercedes-Benz", "WDC" to "Mercedes-Benz",
        "WDF" to "Mercedes-Benz", "W1K" to "Mercedes-Benz", "W1N" to "Mercedes-Benz",
        "W1V" to "Mercedes-Benz", "WME" to "smart",
        // Opel
        "W0L" to "Opel", "W0V" to "Opel", "VXK" to "Opel",
        // Ford
        "WF0" to "Ford", "1FA" to "Ford", "1FM" to "Ford", "3FA" to "Ford",
        // Französische Konzerne
        "VF1" to "Renault", "VF2" to "Renault", "UU1" to "Dacia", "VF6" to "Renault Nutzf.",
        "VF3" to "Peugeot", "VF7" to "Citroën", "VR1" to "DS", "VR3" to "Peugeot",
        "VR7" to "Citroën",
        // Fiat-Konzern
        "ZFA" to "Fiat", "ZFC" to "Fiat", "ZAR" to "Alfa Romeo", "ZLA" to "Lancia",
        "1J4" to "Jeep", "1C4" to "Jeep",
        "YV1" to "Volvo", "YV4" to "Volvo", "LYV" to "Volvo", "YS3" to "Saab",
        "SAL" to "Land Rover", "SAJ" to "Jaguar", "SAR" to "Rover",
        // Asien
        "KMH" to "Hyundai", "KMF" to "Hyundai", "TMA" to "Hyundai", "NLH" to "Hyundai",
        "KNA" to "Kia", "KNB" to "Kia", "U5Y" to "Kia", "U6Y" to "Kia",
        "SJN" to "Nissan", "VSK" to "Nissan", "JN1" to "Nissan", "JN8" to "Nissan",
        "JHM" to "Honda", "SHH" to "Honda", "JHL" to "Honda",
        "JTD" to "Toyota", "JT1" to "Toyota", "JT2" to "Toyota", "VNK" to "Toyota",
        "SB1" to "Toyota", "JTH" to "Lexus", "JTJ" to "Lexus",
        "JMZ" to "Mazda", "JM1" to "Mazda", "JM3" to "Mazda",
        "JF1" to "Subaru", "JF2" to "Subaru", "JS1" to "Suzuki", "JSA" to "Suzuki",
        "TSM" to "Suzuki", "JMB" to "Mitsubishi", "JA3" to "Mitsubishi",
        "MMC" to "Mitsubishi",
        // Sonstige
        "5YJ" to "Tesla", "7SA" to "Tesla", "LRW" to "Tesla",
        "XP7" to "Polestar", "LPS" to "Polestar", "LB3" to "Geely",
        "LVS" to "Ford (China)", "L6T" to "BYD", "LGX" to "BYD",
    )
}
