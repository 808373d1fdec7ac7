package de.obvevan.driverhud.location

/** Zustand der Fehlercode-Abfrage (DTC). */
data class ObdDtcState(
    val reading: Boolean = false,
    val dtcs: List<String> = emptyList(),
    val pending: List<String> = emptyList(),     // Mode 07
    val permanent: List<String> = emptyList(),   // Mode 0A
    val freeze: String? = null,                  // Mode 02
    val hasRead: Boolean = false,
    val error: Boolean = false,
)
