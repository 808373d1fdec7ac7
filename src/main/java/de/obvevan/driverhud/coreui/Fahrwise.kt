package de.obvevan.driverhud.coreui

import androidx.compose.ui.graphics.Color

/**
 * Fahrwise Design-Tokens für Nacht- und Tag-Palette.
 */
object Fahrwise {
    // ── Basis (Nacht) ───────────────────────────────────────────────────────
    val Accent          = Color(0xFF19D3C5)  // primärer Akzent
    /**
     * Night accent; NightColors pairs it with Background as onPrimary, so text on primary surfaces
     * is dark.
     */
    val Background      = Color(0xFF0E1116)  // dunkler Grund
    val Surface         = Color(0xFF161A20)  // leicht heller als der Grund
    val TextPrimary     = Color(0xFFF5F7FA)  // heller Text
    val TextSecondary   = Color(0xFF9AA3AD)  // Beschriftungen
    val WarnAmber       = Color(0xFFF2C14E)  // gelbe Warnfarbe
    val WarnRed         = Color(0xFFE2504F)  // rote Warnfarbe
    val OkGreen         = Color(0xFF3FB984)  // Ok-Grün
    // ── Tag-Palette ──────────────────────────────────────────────────────────
    val AccentDay        = Color(0xFF0B7A73)
    /**
     * The day set has no warning or ok colors; DayColors reuses the night WarnRed for error.
     */
    val BackgroundDay    = Color(0xFFF4F6F8)
    val SurfaceDay       = Color(0xFFFFFFFF)
    val TextPrimaryDay   = Color(0xFF0B0E11)
    val TextSecondaryDay = Color(0xFF5A636B)
}
