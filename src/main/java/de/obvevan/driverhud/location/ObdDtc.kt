package de.obvevan.driverhud.location

object ObdDtc {
    /** Grobe Zuordnung (SAE J2012 / ISO 15031-6). */
    private val LETTERS = charArrayOf('P', 'C', 'B', 'U')

    fun describe(code: String): String = when {
        // Shorter codes are rejected, which also keeps code[2] below in range.
        code.length < 5 -> "unbekannt"
        else -> {
            val domain = when (code[0]) {
                'P' -> "Motor/Antrieb"
                'C' -> "Fahrwerk (ABS/Lenkung/Reifen)"
                'B' -> "Karosserie (Airbag/Komfort/Klima)"
                'U' -> "Netzwerk/Bus-Kommunikation"
                else -> "unbekannt"
            }
            if (code[0] == 'P') {
                // Third character, e.g. "P0301" gives '3', ignition/misfire.
                val group = when (code[2]) {
                    '0', '1', '2' -> "Kraftstoff/Luft-Gemisch"
                    '3' -> "Zündung/Verbrennungsaussetzer"
                    '4' -> "Abgas-Zusatzsysteme"
                    '5' -> "Leerlauf/Geschwindigkeit"
                    '6' -> "Steuergerät/Signale"
                    '7', '8', '9' -> "Getriebe"
                    else -> "Hybrid/E-Antrieb"
                }
                "$domain · $group"
            } else domain
        }
    }

    /** Nur P-Codes gelten als löschbar. */
    fun clearable(code: String) = code.startsWith("P")

    /** Mode-02-Nutzbytes aus einer Antwort: leeres Array, wenn die Antwort zu kurz ist
     *  oder nicht mit 42 beginnt. */
    fun freezeBytes(response: String): IntArray {
        val bytes = response.trim().split(Regex("\\s+")).filter { Regex("[0-9A-Fa-f]{2}").matches(it) }
        // Needs header, PID, frame and at least one payload byte; "42 0C 00 1A F8" yields [26,
        // 248].
        if (bytes.size < 4 || !bytes[0].equals("42", true)) return intArrayOf()
        // Format: 42 PID Frame, danach die Nutzbytes.
        return bytes.drop(3).map { it.toInt(16) }.toIntArray()
    }

    /** Dekodiert die Byte-Folge nach "43" (DTC je 2 Bytes) zu Codes wie "P0301". */
    fun parse(response: String): List<String> {
        val lines = response.trim().lines().map { l -> l.trim().split(Regex("\\s+")).filter { Regex("[0-9A-Fa-f]{2}").matches(it) } }
        val bytes = lines.flatten()
        // Anker: erster Service-Response-Header (43/47/4A); ohne Header gibt es keine Fehler.
        // Die Payload beginnt direkt hinter dem Header.
        val headerIdx = bytes.indexOfFirst { it.uppercase() in setOf("43", "47", "4A") }
        // Tokens before the first header are ignored.
        if (headerIdx < 0) return emptyList()
        // Several control units answer one line each, and each such line starts with its own
        // header. Those headers are skipped, so they are not read as DTC bytes.
        val lineStarts = lines.runningFold(0) { at, l -> at + l.size }
        val rest = bytes.filterIndexed { i, b -> i > headerIdx && !(i in lineStarts && b.uppercase() in setOf("43", "47", "4A")) }
            .map { it.toInt(16) }
        val out = mutableListOf<String>()
        var i = 0
        // A trailing odd byte is dropped.
        while (i + 1 < rest.size) {
            val hi = rest[i]; val lo = rest[i + 1]; i += 2
            if (hi == 0 && lo == 0) continue                 // Padding
            // The top two bits pick the letter, the next two the first digit; 0x03 0x01 gives
            // "P0301".
            val l = LETTERS[(hi shr 6) and 0x3]
            val d1 = (hi shr 4) and 0x3
            val d2 = hi and 0xF
            out.add("%c%d%01X%02X".format(l, d1, d2, lo))
        }
        // Repeated codes are removed, keeping first-seen order.
        return out.distinct()
    }
}
