/*
 * Builds the dashboard notice list from one DashData snapshot. Each rule checks one engine, speed,
 * hazard, fuel, weather, voltage or connection condition and adds at most one Notice with a
 * severity Level. build keeps no state between calls and reads only data.drive, data.obd and the
 * tempo-warning settings.
 */
package de.obvevan.driverhud.dashboard

import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.ObdData
import de.obvevan.driverhud.location.ObdStatus

/**
 * Praktische Hinweis-Leiste ("da muss ich aufpassen"): Tempo über Limit,
 * nahe Gefahrenstelle, Treibstoff niedrig, Außentemperatur nah am Gefrierpunkt,
 * vorhandene Fehlercodes. Reine Ableitung aus dem DashData, kein State.
 */
object DriveNotices {

    /**
     * The constant order sets the display order, because build sorts by ordinal: CRITICAL (0)
     * first, then WARN, then INFO.
     */
    enum class Level(val icon: String) { CRITICAL("\u26D4"), WARN("\u26A0"), INFO("\u2139") }

    data class Notice(val level: Level, val emoji: String, val text: String)

    const val HAZARD_NEAR_M = 300
    const val ICE_C = 3
    const val OIL_HOT_C = 130
    const val COOLANT_HOT_C = 110
    const val VOLT_LOW = 11.8f
    const val GPS_WEAK_M = 30f
    const val FUEL_LOW_PCT = 15

    fun build(data: DashData): List<Notice> {
        val drive: DriveState = data.drive
        val obd: ObdData = data.obd
        val out = ArrayList<Notice>()

        // kritische Warnungen
        if (obd.milOn == true) out.add(
            Notice(Level.CRITICAL, "\uD83D\uDD27", "Motorkontrollleuchte an")
        )
        obd.coolantC?.takeIf { it >= COOLANT_HOT_C }?.let {
            out.add(Notice(Level.CRITICAL, "\uD83C\uDF21", "Kühlmittel heiß ($it °C)"))
        }
        obd.oilTempC?.takeIf { it >= OIL_HOT_C }?.let {
            out.add(Notice(Level.CRITICAL, "\uD83D\uDEE2", "Öltemperatur hoch ($it °C)"))
        }
        // deutlich über Limit (mehr als 10 %)
        val limitKmh = drive.speedLimitKmh
        // Fires only above 110 % of the limit. For example, with limit 100, a speed of 111 exceeds
        // 110.0 and adds this notice. Null limits and limits outside 1..998 never produce a speed
        // notice.
        if (data.tempoWarn && limitKmh != null && limitKmh in 1..998 &&
            drive.speedKmh > limitKmh * 1.1f
        ) out.add(
            Notice(Level.CRITICAL, "\uD83D\uDE8F",
                "Tempo über Limit (${drive.speedKmh} von $limitKmh)")
        )

        // Achtung-Hinweise
        // Gefahrenstelle schon nahe dran
        drive.hazardDistanceM?.let {
            // Negative distances fail the range check and are ignored, as are distances above 300
            // m.
            if (it in 0..HAZARD_NEAR_M) out.add(
                Notice(Level.WARN, "\u2757", "Gefahrenstelle in $it m")
            )
        }
        obd.fuelPct?.let {
            if (it in 0..FUEL_LOW_PCT) out.add(Notice(Level.WARN, "\u26FD", "Tank niedrig ($it %)"))
        }
        obd.ambientC?.let {
            if (it <= ICE_C) out.add(Notice(Level.WARN, "\u2744", "Glättegefahr ($it °C)"))
        }
        obd.milDtcCount?.let {
            if (it > 0) out.add(Notice(Level.WARN, "\uD83D\uDCCB", "$it Fehlercode(s) gespeichert"))
        }
        if (drive.noPassing) out.add(Notice(Level.WARN, "\uD83D\uDEAB", "Überholverbot"))
        obd.voltage?.let {
            // Readings below 1 V are skipped, so only voltages from 1 to 11.8 V warn.
            if (it in 1f..VOLT_LOW) out.add(
                Notice(Level.WARN, "\uD83D\uDD0B", "Bordspannung niedrig (%.1f V)".format(it))
            )
        }

        // leichtes Limit-Überschreiten (nur wenn Tempo-Warnung aktiv)
        if (data.tempoWarn) {
            if (limitKmh != null && limitKmh in 1..998) {
                // For example, with tolerance 5 and limit 100, the threshold is 105. A speed of
                // 108 gives this INFO notice, while 111 only triggers the critical branch. With a
                // tolerance of 10 or more, this branch can never fire.
                val limit = limitKmh * (1f + data.tempoTolerancePct / 100f)
                if (drive.speedKmh > limit && drive.speedKmh <= limitKmh * 1.1f) {
                    out.add(
                        Notice(Level.INFO, "\uD83D\uDE97",
                            "Etwas über Limit (${drive.speedKmh} von $limitKmh)")
                    )
                }
            }
        }

        // Statusleiste, wenig Empfang / OBD unterwegs
        val accuracyM = drive.accuracyM
        // Warns either without a fix or when the reported accuracy is worse than 30 m.
        if (!drive.hasFix || (accuracyM != null && accuracyM > GPS_WEAK_M)) {
            out.add(Notice(Level.INFO, "\uD83D\uDCE1", "GPS schwach"))
        }
        if (drive.speedIsObd) out.add(Notice(Level.INFO, "\uD83D\uDEF0", "Tempo aus OBD (kein GPS)"))
        when (obd.status) {
            ObdStatus.SEARCHING, ObdStatus.CONNECTING ->
                out.add(Notice(Level.INFO, "\uD83D\uDD0C", "OBD verbindet\u2026"))
            else -> Unit
        }

        // sortedBy is stable, so notices of the same level keep the order in which the rules above
        // added them.
        return out.sortedBy { it.level.ordinal }
    }
}
