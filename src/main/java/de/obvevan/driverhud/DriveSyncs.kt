package de.obvevan.driverhud

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.obvevan.driverhud.dashboard.coolantLevel
import de.obvevan.driverhud.dashboard.voltageLevel
import de.obvevan.driverhud.location.CollisionWarning
import de.obvevan.driverhud.location.DriftMeter
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.FuelReminder
import de.obvevan.driverhud.location.HazardIndex
import de.obvevan.driverhud.location.IdleMonitor
import de.obvevan.driverhud.location.LapTimer
import de.obvevan.driverhud.location.MotionState
import de.obvevan.driverhud.location.ObdData
import de.obvevan.driverhud.location.OnewayIndex
import de.obvevan.driverhud.location.ProximityAlert
import de.obvevan.driverhud.location.Side
import de.obvevan.driverhud.location.TrackComparison
import de.obvevan.driverhud.location.TrackRecorder
import de.obvevan.driverhud.vision.OverlayTelemetry
import de.obvevan.driverhud.vision.SpeedSign

// The drive effects MainActivity runs in setContent: each one takes the states it reads and
// writes, and cues go through beepSpeed, beepHazard and say with the WarnPrefs matrix.

/** Pause between two speed cues while the limit stays the same. */
private const val LIMIT_CUE_GAP_MS = 10_000L
/** Pause between two wrong-way cues. */
private const val ONEWAY_CUE_GAP_MS = 10_000L
/** Pause between two battery cues. */
private const val VOLT_CUE_GAP_MS = 5 * 60_000L

/** Latches a recognised sign and hands its limit or no-passing state to [LiveSignState]. */
suspend fun speedSignSync(
    activity: MainActivity,
    signState: State<SpeedSign?>,
    speedSign: MutableState<SpeedSign?>,
    speedSignAt: MutableState<Long>,
) {
    val sign = signState.value ?: return
    val now = System.currentTimeMillis()
    speedSign.value = sign
    speedSignAt.value = now
    sign.limitKmh?.let { LiveSignState.set(it, now) }
    if (sign.noPassing) LiveSignState.setNoPassing(true, now)
    if (sign.noPassingEnd) LiveSignState.setNoPassing(false, now)
}

/** Copies the OBD values into [LiveObdState] for the drive log. */
suspend fun obdSnapshotSync(obd: State<ObdData>) {
    val d = obd.value
    LiveObdState.connected = d.connected
    LiveObdState.rpm = d.rpm
    LiveObdState.coolantC = d.coolantC
    LiveObdState.loadPct = d.loadPct
    LiveObdState.throttlePct = d.throttlePct
    LiveObdState.fuelPct = d.fuelPct
    LiveObdState.intakeC = d.intakeC
    LiveObdState.voltage = d.voltage
    LiveObdState.gear = d.gear
}

/** Hands speed, its source, gear and limit to the dashcam OSD. */
suspend fun speedStateSync(drive: DriveState, obd: State<ObdData>) {
    OverlayTelemetry.speedKmh = drive.speedKmh
    OverlayTelemetry.speedIsObd = drive.speedIsObd
    OverlayTelemetry.gear = obd.value.gear
    OverlayTelemetry.limitKmh = drive.speedLimitKmh
}

/** Says once that the tank is low; rearms when the level is above the threshold again. */
suspend fun fuelSync(
    activity: MainActivity,
    fuelWarned: MutableState<Boolean>,
    obd: State<ObdData>,
    lowFuel: MutableState<Boolean>,
) {
    lowFuel.value = FeatureFlags.enabled(activity, FeatureFlags.Feature.FUEL) &&
        FuelReminder.shouldRemind(obd.value.fuelPct, FeatureFlags.fuelThresholdPct(activity))
    if (!lowFuel.value) { fuelWarned.value = false; return }
    if (fuelWarned.value) return
    fuelWarned.value = true
    activity.say(activity.getString(R.string.warn_fuel_low))
}

/** Per fix: the recorded and compared track, and the car spot when it stops after a drive. */
suspend fun locationSync(obd: State<ObdData>, drive: State<DriveState>) {
    val d = drive.value
    val lat = d.latDeg ?: return
    val lon = d.lonDeg ?: return
    TrackRecorder.addSample(lat, lon, d.speedKmh, obd.value.fuelRateLh)
    TrackComparison.update(lat, lon, obd.value.fuelRateLh)
    val ctx = DriveHub.appCtx ?: return
    // The car is parked where it first stands still after a drive (20 km/h or more).
    if (d.hasFix && FeatureFlags.enabled(ctx, FeatureFlags.Feature.CAR_FINDER)) {
        if (d.speedKmh >= 20) ParkStore.drivenSinceSave = true
        else if (d.speedKmh == 0 && ParkStore.drivenSinceSave) ParkStore.save(ctx, lat, lon, System.currentTimeMillis())
    }
}

/** Latches [moving] while driving: on from 5 km/h, off at standstill. */
suspend fun speedKmhSync(activity: MainActivity, drive: State<DriveState>, moving: MutableState<Boolean>) {
    val v = drive.value.speedKmh
    if (v >= 5) moving.value = true else if (v == 0) moving.value = false
}

/** Beeps when a hazard comes into the 500 m band, and louder in the 250 m band. */
suspend fun hazardSync(drive: DriveState, activity: MainActivity, lastHazardBand: MutableState<Int>) {
    val d = drive.hazardDistanceM
    val band = when {
        d == null || d > 500 -> 0
        d > 250 -> 1
        else -> 2
    }
    if (band > lastHazardBand.value) activity.beepHazard(band == 2, WarnPrefs.Kind.GEFAHR)
    lastHazardBand.value = band
}

/**
 * Beeps above limit × (1 + tolerance); urgent above limit + 10 %. A new limit cues at once,
 * the same limit again after [LIMIT_CUE_GAP_MS].
 */
suspend fun limitSync(
    drive: DriveState,
    activity: MainActivity,
    lastLimitCueMs: MutableState<Long>,
    lastLimitAtChange: MutableState<Long>,
) {
    val limit = drive.speedLimitKmh?.takeIf { it in 1..998 } ?: return
    val changed = limit.toLong() != lastLimitAtChange.value
    lastLimitAtChange.value = limit.toLong()
    val tolerance = FeatureFlags.tempoTolerancePct(activity)
    if (drive.speedKmh <= limit * (1f + tolerance / 100f)) return
    val now = System.currentTimeMillis()
    if (!changed && now - lastLimitCueMs.value < LIMIT_CUE_GAP_MS) return
    lastLimitCueMs.value = now
    activity.beepSpeed(urgent = drive.speedKmh > limit * 1.1f)
}

/** Wrong way on a one-way street: banner while it lasts, a cue every [ONEWAY_CUE_GAP_MS]. */
suspend fun onewaySync(
    drive: DriveState,
    activity: MainActivity,
    oneway: State<OnewayIndex?>,
    lastOnewayAt: MutableState<Long>,
    onewayWarned: MutableState<Boolean>,
) {
    val index = oneway.value
    val lat = drive.latDeg
    val lon = drive.lonDeg
    val heading = drive.headingDeg
    // Standing or without a heading the direction tells nothing.
    onewayWarned.value = index != null && lat != null && lon != null && heading != null &&
        drive.speedKmh >= 5 && index.wrongWay(lat, lon, heading)
    if (!onewayWarned.value) return
    val now = System.currentTimeMillis()
    if (now - lastOnewayAt.value < ONEWAY_CUE_GAP_MS) return
    lastOnewayAt.value = now
    activity.beepHazard(true, WarnPrefs.Kind.EINBAHN)
    if (WarnPrefs.soundEffective(activity, WarnPrefs.Kind.EINBAHN)) activity.say("Achtung, falsche Richtung")
}

/** Announces a roundabout ahead and a zebra crossing ahead, left or right. */
suspend fun proximitySync(
    drive: DriveState,
    activity: MainActivity,
    roundaboutAlert: ProximityAlert,
    crossingAlert: ProximityAlert,
    roundabout: State<HazardIndex?>,
    crossing: State<HazardIndex?>,
) {
    val lat = drive.latDeg ?: return
    val lon = drive.lonDeg ?: return
    val now = System.currentTimeMillis()
    if (FeatureFlags.enabled(activity, FeatureFlags.Feature.ROUNDABOUT)) {
        val hit = roundabout.value?.nearestAheadHit(lat, lon, drive.headingDeg, maxDistM = 300.0)
        if (roundaboutAlert.shouldWarn(hit?.distM, now, drive.speedKmh)) cue(activity, activity.getString(R.string.warn_roundabout))
    }
    if (FeatureFlags.enabled(activity, FeatureFlags.Feature.CROSSING)) {
        val hit = crossing.value?.nearestAheadHit(lat, lon, drive.headingDeg, maxDistM = 200.0)
        if (hit != null && crossingAlert.shouldWarn(hit.distM, now, drive.speedKmh)) {
            val text = when (Side.of(hit.relBearingDeg)) {
                Side.AHEAD -> R.string.warn_crossing
                Side.LEFT -> R.string.warn_crossing_left
                Side.RIGHT -> R.string.warn_crossing_right
            }
            cue(activity, activity.getString(text))
        }
    }
}

private fun cue(activity: MainActivity, text: String) {
    activity.beepHazard(false, WarnPrefs.Kind.GEFAHR)
    if (WarnPrefs.soundEffective(activity, WarnPrefs.Kind.GEFAHR)) activity.say(text)
}

/** Lap timer and drift meter, per fix. */
suspend fun lapSync(
    drive: DriveState,
    lap: LapTimer,
    drift: DriftMeter,
    lapFlash: MutableState<LapTimer.State>,
    motion: State<MotionState>,
    driftResult: MutableState<DriftMeter.State>,
) {
    val lat = drive.latDeg ?: return
    val lon = drive.lonDeg ?: return
    val now = System.currentTimeMillis()
    lapFlash.value = lap.update(lat, lon, now)
    driftResult.value = drift.update(drive.speedKmh, drive.headingDeg?.toDouble(), motion.value.headingDeg?.toDouble(), now)
}

/** Coolant: beeps when the level rises (≥ 100 °C, urgent ≥ 110 °C). */
suspend fun coolantSync(activity: MainActivity, obd: State<ObdData>, coolantWarn: MutableState<Int>) {
    val d = obd.value
    val level = if (d.connected) coolantLevel(d.coolantC, true) else 0
    if (level > coolantWarn.value) activity.beepHazard(level == 2, WarnPrefs.Kind.MOTOR)
    coolantWarn.value = level
}

/** Says once per standstill that the engine idles too long. */
suspend fun idleSync(activity: MainActivity, idle: IdleMonitor, drive: DriveState, obd: State<ObdData>) {
    if (!FeatureFlags.enabled(activity, FeatureFlags.Feature.IDLE)) return
    val d = obd.value
    if (idle.update(d.connected, d.rpm, drive.speedKmh, System.currentTimeMillis())) {
        activity.say(activity.getString(R.string.warn_idle))
    }
}

/** Battery below 12.0 V (urgent below 11.5 V): [lowVoltage] while low, a cue every [VOLT_CUE_GAP_MS]. */
suspend fun voltageSync(
    activity: MainActivity,
    obd: State<ObdData>,
    lastVoltWarnMs: MutableState<Long>,
    lowVoltage: MutableState<Boolean>,
) {
    val d = obd.value
    val level = if (d.connected) voltageLevel(d.voltage, true) else 0
    lowVoltage.value = level > 0
    if (level == 0) return
    val now = System.currentTimeMillis()
    if (now - lastVoltWarnMs.value < VOLT_CUE_GAP_MS) return
    lastVoltWarnMs.value = now
    activity.beepHazard(level == 2, WarnPrefs.Kind.MOTOR)
}

/** Distance to the car ahead: beeps when the level rises to caution or brake. */
suspend fun collisionSync(
    activity: MainActivity,
    drive: DriveState,
    motion: State<MotionState>,
    vehicleDist: State<Float?>,
    collisionAlert: MutableState<CollisionWarning.Level>,
) {
    val level = CollisionWarning.evaluate(vehicleDist.value, drive.speedKmh)
    if (level > collisionAlert.value) activity.beepHazard(level == CollisionWarning.Level.BRAKE, WarnPrefs.Kind.GEFAHR)
    collisionAlert.value = level
}
