package de.obvevan.driverhud.location

import kotlin.math.abs

/**
 * Seite eines Objekts relativ zur Fahrtrichtung.
 *
 * Innerhalb von ±[aheadHalfWidthDeg] gilt ein Ziel als voraus, positive Winkel
 * liegen rechts, negative links.
 */
enum class Side {
    AHEAD, RIGHT, LEFT;

    companion object {
        fun of(relBearingDeg: Double, aheadHalfWidthDeg: Double = 22.0): Side =
            when {
                // Exactly ±aheadHalfWidthDeg still counts as ahead; 30.0 gives RIGHT, -30.0 LEFT.
                abs(relBearingDeg) <= aheadHalfWidthDeg -> AHEAD
                relBearingDeg > 0 -> RIGHT
                else -> LEFT
            }
    }
}
