package de.obvevan.driverhud

import androidx.compose.runtime.State
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.MotionState
import de.obvevan.driverhud.location.ObdData
import kotlinx.coroutines.delay

/**
 * Feeds the incident buffer every 100 ms and auto-triggers an incident
 * (dashcam, hazard beep, speech, and above 4.5 g an emergency alert)
 * when the total g-force reaches 2.5 g.
 */
suspend fun pollSensors(
    motionRef: State<MotionState>,
    rawRef: State<DriveState>,
    obdRef: State<ObdData>,
    activity: MainActivity,
) {
    while (true) {
        delay(100) // 10 Hz Blackbox
        val now = System.currentTimeMillis()
        val mSnap = motionRef.value
        val rSnap = rawRef.value
        val oSnap = obdRef.value
        activity.incident.add(
            now,
            IncidentBuffer.row(
                ms = now,
                speedKmh = rSnap.speedKmh,
                lonG = mSnap.longitudinalG,
                latG = mSnap.lateralG,
                totalG = mSnap.totalG,
                headingDeg = rSnap.headingDeg?.toInt(),
                lat = rSnap.latDeg,
                lon = rSnap.lonDeg,
                rpm = oSnap.rpm,
                obdSpeed = oSnap.speedKmh,
                coolantC = oSnap.coolantC,
                loadPct = oSnap.loadPct,
                throttlePct = oSnap.throttlePct,
                fuelPct = oSnap.fuelPct,
                intakeC = oSnap.intakeC,
            ),
        )
        if (mSnap.totalG >= 2.5f && !activity.incident.isCapturing) {
            val trip = "G-Sensor %.1f g".format(mSnap.totalG)
            activity.incident.trigger(reason = trip, nowMs = now)
            activity.vision.triggerDashcam(trip)
            activity.beepHazard(near = true, kind = WarnPrefs.Kind.GEFAHR)
            activity.say("Vorfall aufgezeichnet")
            if (mSnap.totalG >= 4.5f) {
                if (Emergency.sendAlert(activity.applicationContext, true, rSnap.latDeg, rSnap.lonDeg)) {
                    activity.say("Notruf gesendet")
                }
            }
        }
    }
}
