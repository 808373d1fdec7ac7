package de.obvevan.driverhud

/**
 * Aktuelle Werte des verbundenen OBD-Adapters — gemeinsamer Zustand für
 * alle Bildschirme.
 *
 * Felder bleiben `null`, solange noch kein Wert vorliegt.
 */
object LiveObdState {
    /**
     * Each field is volatile on its own, so a reader can see a mix of old and new values across
     * fields.
     */
    @Volatile var connected: Boolean = false

    @Volatile var rpm: Int? = null         // Motordrehzahl
    @Volatile var coolantC: Int? = null    // Kühlmitteltemperatur °C
    @Volatile var loadPct: Int? = null     // Motorlast %
    @Volatile var throttlePct: Int? = null // Drosselklappe %
    @Volatile var fuelPct: Int? = null     // Tankfüllstand %
    @Volatile var intakeC: Int? = null     // Ansauglufttemperatur °C
    @Volatile var voltage: Float? = null   // Spannung, V
    @Volatile var gear: Int? = null

    /**
     * Returns every field to its initial state, so null again means no value yet.
     */
    fun reset() {
        connected = false
        rpm = null
        coolantC = null
        loadPct = null
        throttlePct = null
        fuelPct = null
        intakeC = null
        voltage = null
        gear = null
    }
}
