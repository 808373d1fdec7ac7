package de.obvevan.driverhud

/** Reifendruck-Quelle: Drücke in bar je Rad, null = keine Daten. */
interface TpmsSource {
    fun pressuresBar(): FloatArray?
}
