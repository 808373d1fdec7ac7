package de.obvevan.driverhud.location

/** Gelesene Live-Werte. Nicht unterstützte PIDs bleiben null. */
data class ObdData(
    val connected: Boolean = false,
    val status: ObdStatus = ObdStatus.NO_ADAPTER,
    val rpm: Int? = null,
    val speedKmh: Int? = null,
    val coolantC: Int? = null,
    val loadPct: Int? = null,        // 0104
    val throttlePct: Int? = null,    // 0111
    val fuelPct: Int? = null,        // 012F Tank-Füllstand
    val intakeC: Int? = null,
    val voltage: Float? = null,      // ATRV
    val fuelRateLh: Float? = null,   // 015E
    val consumptionL100: Float? = null, // berechnet
    val mapKpa: Int? = null,         // 010B
    val runtimeS: Int? = null,       // 011F
    val distClearedKm: Int? = null,  // 0131
    val gear: Int? = null,           // berechnet
    // ---- Motor ----
    val timingAdv: Int? = null,      // 010E Zündwinkel (°)
    val baroKpa: Int? = null,        // 0133 Barometerdruck
    val distMilKm: Int? = null,      // 0121 Strecke mit MIL
    val fuelPressKpa: Int? = null,   // 010A Kraftstoffdruck
    val catTempC: Int? = null,       // 013C Kat-Temperatur (Bank1/Sensor1)
    val stftPct: Int? = null,        // 0106 Kurzzeit Gemischtrimm
    val ltftPct: Int? = null,        // 0107 Langzeit Gemischtrimm
    // ---- Diagnose ----
    val milOn: Boolean? = null,      // Check-Engine an
    val milDtcCount: Int? = null,    // Anzahl gespeicherter DTCs
    val oilTempC: Int? = null,       // 015C Öltemperatur
    val ambientC: Int? = null,       // 0146 Außentemperatur
    val supportedPidCount: Int? = null,
    val vin: String? = null,           // 17-stellige FIN aus 0902
    val vinMaker: String? = null,      // Hersteller aus der FIN
    val readiness: Readiness.Result? = null, // OBD-readiness (0101)
    val calId: String? = null,         // Kalibrierungs-ID (0904)
    val cvn: String? = null,           // Calibration Verification Number (0906)
    val ecuName: String? = null,       // ECU-Name aus 090A
    val supportedPids: List<Int> = emptyList() // gemeldete ECU-PIDs
)
