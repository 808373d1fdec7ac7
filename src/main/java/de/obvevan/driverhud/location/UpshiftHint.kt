package de.obvevan.driverhud.location

/**
 * Hochschalt-Empfehlung.
 *
 * Die Entscheidung bleibt reine, testbare Logik: ab der Eco-Drehzahl, bei kleinem Pedal
 * und ausreichender Geschwindigkeit wird ein Hinweis gegeben, danach greift eine Sperrzeit.
 */
class UpshiftHint(
    private val ecoRpm: Int = 2500,
    private val maxThrottlePct: Int = 55,  // bewusst zurück gefahren, nicht Kickdown
    private val minSpeedKmh: Int = 15,
    private val cooldownMs: Long = 12_000,
) {
    private var lastHintMs = 0L
    /**
     * Without this flag, a start near nowMs 0 would wrongly fall inside the cooldown.
     */
    private var everHinted = false

    fun shouldHint(rpm: Int?, throttlePct: Int?, speedKmh: Int, nowMs: Long): Boolean {
        if (rpm == null) return false            // ohne RPM-Daten nichts zu sagen
        if (speedKmh < minSpeedKmh) return false
        if (rpm < ecoRpm) return false           // Drehzahl noch unter der Eco-Schwelle
        // An unknown throttle value does not block a hint.
        if (throttlePct != null && throttlePct > maxThrottlePct) return false
        if (everHinted && nowMs - lastHintMs < cooldownMs) return false
        // The cooldown restarts only on a returned hint. A hint at 10000 ms blocks hints until
        // 22000 ms.
        everHinted = true; lastHintMs = nowMs
        return true
    }

    fun reset() { everHinted = false; lastHintMs = 0L }
}
