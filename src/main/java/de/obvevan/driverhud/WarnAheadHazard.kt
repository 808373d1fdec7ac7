package de.obvevan.driverhud

import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.HazardReportStore
import de.obvevan.driverhud.location.ProximityAlert

/**
 * Proximity warning for the nearest hazard report ahead: beeps and,
 * if sound is enabled, announces the hazard kind.
 */
fun warnAheadHazard(
    driveState: DriveState,
    hazardReports: HazardReportStore,
    hazardReportAlert: ProximityAlert,
    activity: MainActivity,
) {
    // Hazard-report proximity warning with its own ProximityAlert.
    val lat = driveState.latDeg ?: return
    val lon = driveState.lonDeg ?: return
    val now = System.currentTimeMillis()
    val hit = hazardReports.nearestAheadHit(
        lat = lat,
        lon = lon,
        headingDeg = driveState.headingDeg,
        nowMs = now,
    )
    if (hazardReportAlert.shouldWarn(hit?.distM, now, driveState.speedKmh)) {
        activity.beepHazard(near = false, kind = WarnPrefs.Kind.GEFAHR)
        if (WarnPrefs.soundEffective(activity, WarnPrefs.Kind.GEFAHR)) {
            activity.say("Achtung, ${hit?.kind?.sayDe ?: "Gefahrenstelle"} voraus")
        }
    }
}
