package de.obvevan.driverhud

private const val IMPACT_G: Float = 2.5f
/**
 * Set higher than IMPACT_G (4.5 vs 2.5 g), so it is the stricter threshold.
 */
private const val SMS_IMPACT_G: Float = 4.5f
