package de.obvevan.driverhud.location

import java.util.Locale

/**
 * ISO-14229 Service 0x22 (ReadDataByIdentifier) für ELM327.
 *
 * 22PP PP → positive Antwort 62 PP PP DD... - Identifier und Datenbytes hier extrahiert.
 */
object UdsMode22 {

    // 0x22 + vierstelliger Identifier ("5B19" → "225B19").
    fun command(pidHex: String): String =
        "22" + pidHex.uppercase(Locale.ROOT).filter(Char::isLetterOrDigit)

    /**
     * Roh-Antwort → Datenbytes nach "62 PP PP" (positive Antwort).
     * Leeres Array wenn Negativantwort ("7F ..."), Stille oder kein passendes Echo.
     */
    fun parse(response: String, pidHex: String): IntArray {
        val id = pidHex.uppercase(Locale.ROOT).filter(Char::isLetterOrDigit)
        // The identifier must be exactly two bytes in hex. Any other length can never match an
        // echo, so it yields an empty array.
        if (id.length != 4) return IntArray(0)
        val idHigh = id.substring(0, 2)
        val idLow = id.substring(2, 4)
        // Splitting on non-hex runs and keeping two-character tokens drops spaces, prompts and
        // line breaks, leaving byte tokens.
        val tokens = Regex("[^0-9A-Fa-f]+").split(response)
            .filter { it.length == 2 }
            .map { it.uppercase(Locale.ROOT) }
        var start = -1
        // With fewer than three tokens the range is empty, so the loop never runs.
        for (i in 0..tokens.size - 3) {
            if (tokens[i] == "62" && tokens[i + 1] == idHigh && tokens[i + 2] == idLow) {
                start = i; break
            }
        }
        if (start < 0) return IntArray(0)
        // Every byte after the first matching echo is returned, including any bytes on later
        // lines.
        return tokens.drop(start + 3).mapNotNull { it.toIntOrNull(16) }.toIntArray()
    }
}
