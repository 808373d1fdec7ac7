package de.obvevan.driverhud

/**
 * Only badge and imageRes may be null, and imageRes defaults to null when omitted.
 */
data class Accessory(
    val title: String,
    val descDe: String,
    val priceHint: String,
    val badge: String?,
    val url: String,            // Partner-/Affiliate-Link (z. B. Amazon)
    val imageRes: Int? = null,  // gebundelte Produktillustration (→ drawable/)
)
