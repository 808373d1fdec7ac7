package de.obvevan.driverhud

/**
 * Lebender Zustand der Fahrzeugerkennung, nur im Speicher gehalten.
 */
object LiveVisionState {
    /** Erkannter Szenenzustand, "UNKNOWN" solange keiner vorliegt. */
    @Volatile var state: String = "UNKNOWN"
    /** Anzahl erkannter Fahrzeuge in der Szene. */
    @Volatile var count: Int = 0
    /** Dauer der On-Device-Erkennung (Latenznachweis). */
    @Volatile var latencyMs: Int = 0

    /**
     * Restores the initial values, so state again reads "UNKNOWN".
     */
    fun reset() {
        state = "UNKNOWN"
        count = 0
        latencyMs = 0
    }
}
