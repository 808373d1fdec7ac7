/*
 * Turns the Mode 01 PID 01 response into a readiness summary. parse reads bytes 1 to 3: byte B
 * holds the three continuous tests and the compression-ignition flag, and that flag picks the
 * Diesel or Otto name table for byte C (supported) and byte D (not ready) of the other tests.
 * Result works out its counts and verdict from the monitor list each time they are read.
 */
package de.obvevan.driverhud.location

/**
 * Emissions-/Bereitschaftstests
 * (Mode 01 PID 01: Verbrennungsart, kontinuierliche Tests, Übergangstests).
 */
object Readiness {

    data class Monitor(val name: String, val supported: Boolean, val ready: Boolean)

    data class Result(val compressionIgnition: Boolean, val monitors: List<Monitor>) {
        val supportedCount: Int get() = monitors.count { it.supported }
        val notReady: List<Monitor> get() = monitors.filter { it.supported && !it.ready }
        val notReadyCount: Int get() = notReady.size

        /**
         * Only supported monitors that are not ready count: none gives READY, exactly one ALMOST,
         * two or more NOT_READY.
         */
        val verdict: Verdict get() = when (notReadyCount) {
            0 -> Verdict.READY
            1 -> Verdict.ALMOST
            else -> Verdict.NOT_READY
        }
    }

    enum class Verdict { READY, ALMOST, NOT_READY }

    // Kontinuierliche Tests (B): vorhanden = bit0–2, bereit = bit4–6 invertiert (Bit gesetzt = NICHT bereit)
    private val CONTINUOUS = listOf(
        Triple("Zündaussetzer", 0x01, 0x10),
        Triple("Kraftstoffsystem", 0x02, 0x20),
        Triple("Komponenten", 0x04, 0x40)
    )

    // C/D bit0–7: Otto-Übergangstests (lückenlos belegt)
    private val OTTO = listOf(
        "Katalysator", "Heizkatalysator", "Verdunstungsanlage", "Sekundärluft",
        "Klimaanlage", "Lambdasonde", "Lambdasonden-Heizung", "Abgasrückführung"
    )
    // C/D bit0–7: Diesel-Übergangstests — lückenhaft ("—" = unbesetzt)
    private val DIESEL = listOf(
        "NMHC-Katalysator", "NOx/SCR-Katalysator", "—", "Ladedruck",
        "—", "Abgassensor", "Partikelfilter", "AGR/VVT"
    )

    /** null = keine auswertbare Antwort (weniger als 4 Bytes). */
    fun parse(bytes: IntArray): Result? {
        if (bytes.size < 4) return null
        val b = bytes[1]; val c = bytes[2]; val d = bytes[3]
        // Bit 3 of B set marks compression ignition, which selects the DIESEL table below.
        val ci = (b and 0x08) != 0

        val out = ArrayList<Monitor>(11)
        for ((name, has, rdy) in CONTINUOUS) {
            // Example: b = 0x13 makes Zündaussetzer supported but not ready, Kraftstoffsystem
            // supported and ready, and Komponenten unsupported.
            out.add(Monitor(name, (b and has) != 0, (b and rdy) == 0))
        }
        val names = if (ci) DIESEL else OTTO
        for (i in 0..7) {
            val name = names[i]
            // Unassigned diesel bits are skipped, so diesel results hold 9 monitors and Otto
            // results 11.
            if (name == "—") continue
            val bit = 1 shl i
            val supported = (c and bit) != 0
            val ready = (d and bit) == 0
            out.add(Monitor(name, supported, ready))
        }
        return Result(ci, out)
    }
}
