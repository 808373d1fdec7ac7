package de.obvevan.driverhud

/** Default: no tire pressure data. */
object NoopTpmsSource : TpmsSource {
    /**
     * Returns null, not an empty array, on every call.
     */
    override fun pressuresBar(): FloatArray? = null
}
