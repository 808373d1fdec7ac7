package de.obvevan.driverhud.location

/**
 * Pure OBD-II decoding (Mode 01, SAE J1979) — no hardware
 * access, therefore fully testable with reference values.
 *
 * Input: ELM327 standard responses WITHOUT echo/header, e.g.
 * "41 0C 1A F8" — whitespace and uppercase/lowercase are tolerated.
 */
object ObdPids {

    // PID query strings
    const val COOLANT = "0105"
    const val LOAD = "0104"
    const val RPM = "010C"
    const val SPEED = "010D"
    const val INTAKE = "010F"
    const val TIMING = "010E"
    const val MAP = "010B"      // intake pressure (kPa)
    const val BARO = "0133"     // atmospheric pressure (kPa)

    const val AMBIENT = "0146"
    const val OIL_TEMP = "015C"
    const val FUEL_PRESS = "010A"
    const val FUEL = "012F"
    const val RUNTIME = "011F"
    const val DIST_CLR = "0131"
    const val DIST_MIL = "0121"
    const val CAT_TEMP = "013C"
    const val LTFT = "0107"
    const val STFT = "0106"
    const val THROTTLE = "0111"
    const val MAF = "0110"
    const val FUEL_RATE = "015E"
    const val VIN = "0902"
    const val CALID = "0904"    // Mode 09 04 — Calibration ID
    const val CVN = "0906"      // Mode 09 06 — CVN (4 bytes)

    // Supported-PIDs bitfield query strings (Mode 01)
    const val SUPPORTED_00 = "0100"
    const val SUPPORTED_20 = "0120"
    const val SUPPORTED_40 = "0140"
    const val SUPPORTED_60 = "0160"
    const val MIL = "0101"
    const val ECU_NAME = "090A" // Mode 09 0A — ECU name

    /**
     * Decodes a Mode-09 **ASCII** reply:
     * finds the response 49 XX (XX = PID number, e.g. VIN = "02"), skips the
     * message-count byte (01-08) and keeps only printable characters.
     * Returns null when nothing printable remains.
     */
    fun parseMode09Ascii(response: String, pidHex: String): String? {
        // "0902" gives "02". A bare two-digit number is also accepted.
        val num = pidHex.takeLast(2).uppercase()
        val tokens = response.split(Regex("[^0-9A-Fa-f]+"))
            .filter { it.length == 2 }
            .map { it.uppercase() }
        // The first "49 <num>" pair wins. The range stops one short so that tokens[it + 1] stays
        // in bounds.
        val start = (0 until tokens.size - 1).firstOrNull {
            tokens[it] == "49" && tokens[it + 1] == num
        } ?: return null
        // Older protocols repeat "49 <num>" and a line counter on every reply line.
        var data = tokens.drop(start + 2).joinToString(" ").replace(Regex("\\b49 $num [0-9A-F]{2}\\b"), "")
            .split(" ").filter { it.isNotEmpty() }
        // The message-count byte is optional
        if (data.isNotEmpty() && (data[0].toIntOrNull(16) ?: 99) in 1..8) data = data.drop(1)
        val text = data.mapNotNull {
            val v = it.toInt(16)
            if (v in 0x20..0x7E) v.toChar() else null
        }.joinToString("").trim().trim('.', ' ')
        return text.ifBlank { null }
    }

    /** Mode 09 06 — CVN: 4 bytes after a counter byte → 8 hex characters. */
    fun parseMode09Cvn(response: String): String? {
        val tokens = response.split(Regex("[^0-9A-Fa-f]+"))
            .filter { it.length == 2 }
            .map { it.uppercase() }
        val start = (0 until tokens.size - 1).firstOrNull {
            tokens[it] == "49" && tokens[it + 1] == "06"
        } ?: return null
        var data = tokens.drop(start + 2)
        if (data.isNotEmpty() && (data[0].toIntOrNull(16) ?: 99) in 1..8) data = data.drop(1)
        val four = data.take(4)
        // For example, "49 06 01 12 AB 34 CD" gives "12AB34CD". Fewer than four bytes give null,
        // and extra bytes are ignored.
        return if (four.size == 4) four.joinToString("") else null
    }

    /**
     * Extracts data bytes from a Mode 01 response (`41 <pid> <data...>`).
     * Empty array when the response is no valid reply (NO DATA, errors).
     */
    fun dataBytes(response: String): IntArray {
        val tokens = response.trim().split(Regex("\\s+"))
            .filter { it.matches(Regex("[0-9A-Fa-f]{2}")) }
        // At least "41", the PID and one data byte are needed. Tokens must be space-separated, so
        // "410C1AF8" yields an empty array.
        if (tokens.size < 3 || !tokens[0].equals("41", ignoreCase = true)) return IntArray(0)
        // tokens[1] = echo of the PID number, tokens[2...] = data
        return tokens.drop(2).map { it.toInt(16) }.toIntArray()
    }

    /**
     * **PID-specific** data bytes: returns them only
     * when the response's PID number matches [pidHex], otherwise an empty array.
     */
    fun dataBytes(response: String, pidHex: String): IntArray {
        val num = pidHex.takeLast(2).uppercase()
        val tokens = response.trim().split(Regex("\\s+"))
            .filter { it.matches(Regex("[0-9A-Fa-f]{2}")) }
        if (tokens.size < 3 || !tokens[0].equals("41", ignoreCase = true)) return IntArray(0)
        // A reply for a different PID yields an empty array rather than another PID's bytes.
        if (!tokens[1].equals(num, ignoreCase = true)) return IntArray(0)
        return tokens.drop(2).map { it.toInt(16) }.toIntArray()
    }

    /** (bytes) → RPM. */
    fun rpm(a: Int, b: Int): Int = (256 * a + b) / 4

    /** (bytes) → km/h. */
    fun speedKmh(a: Int): Int = a

    /** (bytes) → °C. */
    fun coolantC(a: Int): Int = a - 40

    /** (bytes) → °C (intake air). */
    fun intakeC(a: Int): Int = a - 40

    /** (bytes) → °C. */
    fun ambientC(a: Int): Int = a - 40

    /** (bytes) → °C (cat / oil temperatures). */
    fun catTempC(a: Int, b: Int): Int = (256 * a + b) / 10 - 40
    fun oilTempC(a: Int): Int = a - 40

    /** (bytes) → kPa. */
    fun fuelPressKpa(a: Int): Int = a * 3
    fun mapKpa(a: Int): Int = a
    fun baroKpa(a: Int): Int = a

    /** (bytes) → seconds / km. */
    fun runtimeS(a: Int, b: Int): Int = 256 * a + b
    /**
     * For example, 0x01, 0x2C gives 256 + 44 = 300 km.
     */
    fun distClearedKm(a: Int, b: Int): Int = 256 * a + b
    fun distMilKm(a: Int, b: Int): Int = 256 * a + b

    /** (bytes) → %. */
    fun fuelPct(a: Int): Int = a * 100 / 255
    /**
     * Integer division truncates: 128 gives 50 % and 255 gives 100 %.
     */
    fun throttlePct(a: Int): Int = a * 100 / 255
    fun loadPct(a: Int): Int = a * 100 / 255
    /**
     * 128 gives 0 %, 0 gives -100 %, and 255 gives 99 %, because integer division truncates.
     */
    fun fuelTrimPct(a: Int): Int = (a - 128) * 100 / 128

    /** (bytes) → MAF grams/sec. */
    fun mafGps(a: Int, b: Int): Float = (256 * a + b) / 100f

    /** (bytes) → L/h engine fuel rate. */
    fun fuelRateLh(a: Int, b: Int): Float = (256 * a + b) / 20f

    /** (bytes) → °BTDC (timing advance: raw/2 − 64). */
    fun timingAdvance(a: Int): Float = a / 2f - 64f

    /**
     * (supported-PIDs reply) → set of PID numbers base+1..base+32 of this
     * window, that the ECU advertises as supported.
     */
    fun parseSupported(base: Int, bytes: IntArray): Set<Int> {
        // Fewer than four bytes give no usable bitmask. Bytes past the fourth are ignored.
        if (bytes.size < 4) return emptySet()
        val out = sortedSetOf<Int>()
        for (byte in 0 until 4) {
            for (bit in 0 until 8) {
                // Infix "and" binds tighter than "!=", so the byte is masked first and then
                // compared. Bit 0x80 of the first byte stands for the lowest PID.
                if (bytes[byte] and (0x80 shr bit) != 0) {
                    // For example, base 0x20, byte 1, mask 0x20 gives 0x20 + 8 + 2 + 1 = PID 0x2B.
                    // The 0x01 bit of byte 3 gives base + 32, which is the next window's query
                    // PID.
                    out.add(base + byte * 8 + bit + 1)
                }
            }
        }
        return out
    }

    /** PID number within the bitmask window ("010F" → 15). */
    fun pidNumber(pidHex: String): Int = pidHex.takeLast(2).toInt(16)

    /** (MIL reply bytes): MIL on + DTC count. */
    fun milOn(a: Int): Boolean = a and 0x80 != 0
    fun milDtcCount(a: Int): Int = a and 0x7F
}
