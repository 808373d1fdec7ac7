package de.obvevan.driverhud.location

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin

/**
 * Sonnenhoehe nach vereinfachter Naeherung — reicht fuer "Nacht ja/nein" im Ambient.
 */
object SunCalc {
    private const val DEG = Math.PI / 180.0

    /** Hoehenwinkel der Sonne in Grad. */
    fun solarElevationDeg(utcMillis: Long, latDeg: Double, lonDeg: Double): Double {
        val dayMs = 86_400_000L
        // Tage seit J2000.0 (Tagbruchteil entspricht Uhrzeit).
        val d = utcMillis / dayMs.toDouble() - 10957.5
        // Kotlin % keeps the dividend's sign, so times before J2000.0 give negative angles that
        // are lifted into 0..360.
        val gm = ((280.460 + 0.9856474 * d) % 360.0).let { if (it < 0) it + 360.0 else it }
        val gmas = ((357.528 + 0.9856003 * d) % 360.0).let { if (it < 0) it + 360.0 else it }
        val lambda = gm + 1.915 * sin(gmas * DEG) + 0.02 * sin(2 * gmas * DEG) // ekliptische Laenge
        val obliq = 23.439 - 0.0000004 * d
        val sinDec = sin(obliq * DEG) * sin(lambda * DEG)
        val dec = asin(sinDec)

        // Stundenwinkel der Sonne; Zeitgleichung in Minuten.
        val tanL = Math.tan(23.4400 / 2 * DEG)
        val y = tanL * tanL
        // 4 / DEG turns radians into minutes of time, 4 minutes per degree.
        val eot = 4.0 / DEG * (
            y * sin(2 * gm * DEG) -
                2.0 * 0.0167 * sin(gmas * DEG) +
                4.0 * 0.0167 * y * sin(gmas * DEG) * cos(2 * gm * DEG) -
                0.5 * y * y * sin(4 * gm * DEG) -
                1.25 * 0.0167 * 0.0167 * sin(2 * gmas * DEG)
            )
        // UTC time of day plus one hour per 15° east plus the equation of time gives local solar
        // time.
        val hours = ((utcMillis % dayMs) / 3_600_000.0 + lonDeg / 15.0 + eot / 60.0) % 24.0
        // Hour angle is 0 at solar noon and grows 15° per hour.
        val hourAngle = (15.0 * (hours.let { if (it < 0) it + 24.0 else it } - 12.0)) * DEG

        val latRad = latDeg * DEG
        return asin(sin(latRad) * sin(dec) + cos(latRad) * cos(dec) * cos(hourAngle)) / DEG
    }

    /** Nacht, wenn die Sonne tiefer als 4° unter dem Horizont steht. */
    fun isNight(utcMillis: Long, latDeg: Double, lonDeg: Double): Boolean =
        solarElevationDeg(utcMillis, latDeg, lonDeg) < -4.0
}
