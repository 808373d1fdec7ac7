package de.obvevan.driverhud.vision

/**
 * Aktuelle Telemetrie fuer das Vision-OSD. Wird aus mehreren Threads
 * gelesen und geschrieben, daher Volatile. Tempo- und Rendering-frei: nur
 * Datenhalter. `enabled` schaltet das OSD global ein/aus.
 */
object OverlayTelemetry {
    /**
     * Each field is volatile on its own. A reader can see speed and gear from different updates.
     */
    @Volatile var speedKmh: Int = 0
    @Volatile var speedIsObd: Boolean = false // true = Tempo stammt aus OBD
    @Volatile var gear: Int? = null
    @Volatile var limitKmh: Int? = null
    @Volatile var enabled: Boolean = true
}
