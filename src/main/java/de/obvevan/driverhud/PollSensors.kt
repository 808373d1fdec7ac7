/*
 * Runs an endless 10 Hz loop that writes one incident-buffer row per tick from the motion,
 * position and OBD snapshots, then checks the total g-force against two thresholds. The loop never
 * exits on its own, so the caller has to cancel the coroutine, and delay makes that cancellation
 * take effect.
 */
package de.obvevan.driverhud

import androidx.compose.runtime.State
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.MotionState
import de.obvevan.driverhud.location.ObdData
import kotlinx.coroutines.delay

/**
 * A total g at or above this value starts an incident; for example, 3.0 g triggers recording,
 * dashcam, beep and speech but no emergency alert.
 */
private const val IMPACT_G: Float = 2.5f
/**
 * Set higher than IMPACT_G (4.5 vs 2.5 g), so it is the stricter threshold.
 */
private const val SMS_IMPACT_G: Float = 4.5f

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
        // Each state is read once per tick, so the buffer row and the impact checks see the same
        // values.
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
        // The isCapturing check keeps a run of high readings from triggering again while it
        // reports true.
        if (mSnap.totalG >= IMPACT_G && !activity.incident.isCapturing) {
            val reason = "G-Sensor %.1f g".format(mSnap.totalG)
            activity.incident.trigger(reason = reason, nowMs = now)
            activity.vision.triggerDashcam(reason)
            activity.beepHazard(near = true, kind = WarnPrefs.Kind.GEFAHR)
            activity.say("Vorfall aufgezeichnet")
            if (mSnap.totalG >= SMS_IMPACT_G) {
                // The spoken confirmation follows only when sendAlert returns true.
                if (Emergency.sendAlert(activity.applicationContext, true, rSnap.latDeg, rSnap.lonDeg)) {
                    activity.say("Notruf gesendet")
                }
            }
        }
    }
}
