package de.obvevan.driverhud.location

/**
 * Eisgefahren-Warnung (reine JVM-Logik): warnt, sobald die gemessene
 * Temperatur bekannt ist und ≤ thresholdC liegt.
 */
object IceWarning {
    /**
     * An unknown temperature never warns. The threshold itself counts: 3 with threshold 3 warns.
     */
    fun shouldWarn(ambientC: Int?, thresholdC: Int): Boolean =
        ambientC != null && ambientC <= thresholdC
}
