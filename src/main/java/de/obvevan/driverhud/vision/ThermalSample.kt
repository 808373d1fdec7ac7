/*
 * Holds one logged sample and renders it as a semicolon-separated line whose field order matches
 * CSV_HEADER.
 */
package de.obvevan.driverhud.vision

/** Eine fortlaufende Log-Zeile. */
data class ThermalSample(
    val elapsedS: Long,
    val frames: Long,
    val fps: Double,
    val thermalHeadroom: Float?,   // API 30+, sonst null
    val thermalStatus: Int?,       // API 29+, 0=NONE … 6=SHUTDOWN
    val batteryTempC: Float?,
    val batteryPct: Int?,
) {
    /**
     * Null fields become empty strings, so every line keeps seven columns. format uses the default
     * locale, and a decimal comma cannot clash with the ';' separator.
     */
    fun toCsvLine(): String = listOf(
        elapsedS,
        frames,
        "%.1f".format(fps),
        thermalHeadroom?.let { "%.3f".format(it) } ?: "",
        thermalStatus ?: "",
        batteryTempC?.let { "%.1f".format(it) } ?: "",
        batteryPct ?: "",
    ).joinToString(";")     // ; als Feldtrenner

    companion object {
        const val CSV_HEADER = "elapsed_s;frames;fps;thermal_headroom;thermal_status;battery_temp_c;battery_pct"
    }
}
