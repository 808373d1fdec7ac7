/*
 * Builds the two top-level screens: the first-start preset choice and the running HUD. mainScreen
 * stacks its children in one Box, and later children draw over earlier ones: the dashboard, a
 * traffic-light bar, the menu, one overlay picked by a string key, the trip-end card and a splash.
 * Data comes in from MainActivity as plain values and States. Menu and overlay actions write back
 * into the activity's states, FeatureFlags, the stores, and the LapTimer and DriftMeter passed in.
 * Opening the menu refreshes the logbook trip count and the car-spot flag through
 * updateLogbookState.
 */
package de.obvevan.driverhud

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.coreui.TrafficLightState
import de.obvevan.driverhud.coreui.TrafficLightsView
import de.obvevan.driverhud.dashboard.Badges
import de.obvevan.driverhud.dashboard.DashboardScreen
import de.obvevan.driverhud.dashboard.OnboardingScreen
import de.obvevan.driverhud.dashboard.PresetStore
import de.obvevan.driverhud.dashboard.RecordsStore
import de.obvevan.driverhud.dashboard.ScoreHistoryScreen
import de.obvevan.driverhud.dashboard.TrafficLightBar
import de.obvevan.driverhud.dashboard.TripEndCard
import de.obvevan.driverhud.location.DriftMeter
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.HazardReportStore
import de.obvevan.driverhud.location.LapTimer
import de.obvevan.driverhud.location.MotionState
import de.obvevan.driverhud.location.ObdData
import de.obvevan.driverhud.location.TripScoreResult
import java.io.File

/** First start: the chosen preset becomes the dashboard, with Bluetooth asked for when it needs OBD. */
@Composable
fun onboardingScreen(activity: MainActivity, onboarded: MutableState<Boolean>) {
    // The preset is stored and marked as onboarded before onboarded flips, so both writes are done
    // when anything observing that state reacts. Bluetooth permission is requested only for
    // presets whose needsObd is true.
    OnboardingScreen { preset ->
        PresetStore.apply(activity, preset)
        PresetStore.markOnboarded(activity)
        onboarded.value = true
        if (preset.needsObd) activity.requestBlePermissions()
    }
}

/** The HUD: the dashboard fed with MainActivity's states, the menu and the screens it opens, the trip-end card. */
@Composable
fun mainScreen(
    displayDrive: DriveState,
    activity: MainActivity,
    avgKmh: Int,
    rawDrive: DriveState,
    hazardReports: HazardReportStore,
    lap: LapTimer,
    drift: DriftMeter,
    locationGranted: MutableState<Boolean>,
    vstate: State<TrafficLightsView>,
    motion: State<MotionState>,
    obd: State<ObdData>,
    tripM: State<Double>,
    maxKmh: State<Int>,
    eco: State<Int>,
    safety: State<Int>,
    onewayWarned: MutableState<Boolean>,
    lapFlash: MutableState<LapTimer.State>,
    driftResult: MutableState<DriftMeter.State>,
    tripEndResult: MutableState<TripScoreResult?>,
    tripEndStreak: MutableState<Int>,
    tripEndBest: MutableState<Boolean>,
    tripEndBadges: MutableState<List<Badges.Badge>>,
) {
    // The screen the menu opened over the dashboard, null = none.
    var overlay by remember { mutableStateOf<String?>(null) }
    // Set by the menu's layout choice, which also closes the menu. Cleared by the dashboard's
    // dismiss callback.
    var showPresetPicker by remember { mutableStateOf(false) }
    // Read from FeatureFlags once per composition entry. After that, the menu's setter writes both
    // the flag and this state, so the dashboard's tempoTolerancePct follows without reading prefs
    // again.
    var tolerance by remember { mutableStateOf(FeatureFlags.tempoTolerancePct(activity)) }
    // Starts true on each entry into composition. SplashOverlay's callback clears it.
    var splash by remember { mutableStateOf(true) }
    // Both are filled only by updateLogbookState when the menu opens. Until then they hold 0 and
    // false.
    val logbookTrips = remember { mutableStateOf(0) }
    val hasCarSpot = remember { mutableStateOf(false) }
    val menuOpen = activity.showMenu.value
    // The effect restarts on each change of menuOpen but only acts on true. The counts therefore
    // reflect the moment the menu opened, not changes made while it is open.
    LaunchedEffect(menuOpen) { if (menuOpen) updateLogbookState(activity, logbookTrips, hasCarSpot) }
    fun toast(text: String) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()

    Box(Modifier.fillMaxSize()) {
        // The wrong-way banner needs both the one-way state and the EINBAHN visual switch. driving
        // is true at any displayDrive speed above 0. A manual incident triggers both the incident
        // recorder and the dashcam with the label "Manuell".
        DashboardScreen(
            state = displayDrive,
            hasLocationPermission = locationGranted.value,
            view = vstate.value,
            motion = motion.value,
            obd = obd.value,
            tripKm = tripM.value / 1000.0,
            maxKmh = maxKmh.value,
            avgKmh = avgKmh,
            ecoScore = eco.value,
            safetyScore = safety.value,
            onOpenMenu = { activity.showMenu.value = true },
            onIncident = {
                activity.incident.trigger("Manuell", System.currentTimeMillis())
                activity.vision.triggerDashcam("Manuell")
                toast("Vorfall wird aufgezeichnet")
            },
            wrongWay = onewayWarned.value && activity.warnVisEinbahn.value,
            tempoVisualWarn = activity.warnVisTempo.value,
            tempoTolerancePct = tolerance,
            gefahrVisualWarn = activity.warnVisGefahr.value,
            motorVisualWarn = activity.warnVisMotor.value,
            driving = displayDrive.speedKmh > 0,
            obdAvailable = obd.value.connected,
            loggingEnabled = activity.loggingEnabled.value,
            onToggleLogging = activity::toggleLogging,
            onExportRoute = { toast(RouteExport.exportGpx(activity)?.let { "GPX gespeichert: $it" } ?: "Keine Route aufgezeichnet") },
            onResetTrip = { DriveHub.resetTrip(activity) },
            showPresetPicker = showPresetPicker,
            onDismissPresetPicker = { showPresetPicker = false },
            onPresetApplied = { needsObd -> if (needsObd) activity.requestBlePermissions() },
            soundOn = activity.soundEnabled.value,
            onToggleSound = activity::toggleSound,
            visualOn = activity.visualMaster.value,
            onToggleVisual = activity::toggleVisualMaster,
            shopPage = { ShopPageContent(activity)() },
            servicePage = { ServicePage() },
        )
        // The bar is hidden while the critical light state is UNKNOWN.
        if (vstate.value.critical != TrafficLightState.UNKNOWN) {
            TrafficLightBar(vstate.value, Modifier.align(Alignment.BottomStart))
        }
        // The menu is composed after the dashboard, so it covers it. Its onClose re-reads the
        // visual master and the warn switches from WarnPrefs, because the menu stores them itself.
        if (menuOpen) {
            MenuScreen(
                themeMode = activity.themeMode.value,
                onSetTheme = activity::setThemeMode,
                onOpenDesign = {},
                onChooseLayout = { activity.showMenu.value = false; showPresetPicker = true },
                tempoTolerancePct = tolerance,
                onSetTempoTolerance = { FeatureFlags.setTempoTolerancePct(activity, it); tolerance = it },
                soundOn = activity.soundEnabled.value,
                onToggleSound = activity::toggleSound,
                voiceOn = activity.voiceEnabled.value,
                onToggleVoice = activity::toggleVoice,
                audioVolumePct = activity.audioState.value,
                onSetAudioVolume = activity::setAudioVolume,
                duckOn = activity.duckState.value,
                onToggleDuck = activity::toggleDuck,
                loggingOn = activity.loggingEnabled.value,
                onToggleLogging = activity::toggleLogging,
                onOpenLog = { activity.showMenu.value = false; activity.showLog.value = true },
                logbookTripCount = logbookTrips.value,
                onExportLogbook = { if (!LogbookExport.exportAndShare(activity, it)) toast("Kein Fahrtenbuch zu exportieren") },
                hasCarSpot = hasCarSpot.value,
                onNavigateCar = { ParkStore.navigate(activity) },
                onShareCar = { ParkStore.share(activity) },
                onNearestParking = { MapsIntents.nearestParking(activity) },
                onOpenSignLexicon = { overlay = "signs" },
                onOpenAttribution = { overlay = "attribution" },
                onOpenDriftBox = { overlay = "drift" },
                onOpenScoreHistory = { overlay = "scores" },
                onOpenShop = { overlay = "shop" },
                onReportHazard = {
                    val lat = rawDrive.latDeg
                    val lon = rawDrive.lonDeg
                    if (lat != null && lon != null) {
                        // A report within the dedup radius is refreshed; add returns false then, and it is saved all the same.
                        hazardReports.add(lat, lon, HazardReportStore.Kind.GEFAHR, System.currentTimeMillis())
                        // The store is saved after every report, including a refreshed duplicate.
                        // Failures are not caught here.
                        hazardReports.save(File(activity.filesDir, "hazard_reports.csv"))
                        toast("Gefahrenstelle gemeldet")
                    } else toast("Keine Position – nichts gemeldet")
                },
                onClose = {
                    activity.showMenu.value = false
                    // The menu writes the warn switches itself; the HUD reads them again.
                    activity.visualMaster.value = WarnPrefs.visualMaster(activity)
                    activity.refreshWarnVisual()
                },
            )
        }
        // This is the shared onClose for every overlay. Setting null removes the overlay because
        // the when has no branch for null.
        val close = { overlay = null }
        // The keys must match those the menu callbacks set: "drift", "scores", "signs",
        // "attribution", "shop". Any other value renders nothing. The drift screen sets
        // start/finish only with lat, lon and heading all known. Its reset clears both the
        // LapTimer and the DriftMeter and puts fresh empty states into lapFlash and driftResult.
        when (overlay) {
            "drift" -> DriftBoxScreen(
                lap = lapFlash.value,
                drift = driftResult.value,
                hasFix = rawDrive.hasFix,
                recordsLine = recordsLine(activity),
                onSetStartFinish = {
                    val lat = rawDrive.latDeg
                    val lon = rawDrive.lonDeg
                    val heading = rawDrive.headingDeg
                    if (lat != null && lon != null && heading != null) lap.setStartFinish(lat, lon, heading.toDouble())
                    else toast("Start/Ziel braucht GPS-Fix und Fahrtrichtung")
                },
                onResetLaps = { lap.clear(); drift.reset(); lapFlash.value = LapTimer.State(); driftResult.value = DriftMeter.State() },
                onClose = close,
            )
            "scores" -> ScoreHistoryScreen(onClose = close)
            "signs" -> SignLexiconScreen(onClose = close)
            "attribution" -> AttributionScreen(onOpenLink = activity::openUrl, onClose = close)
            "shop" -> Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // The shop overlay adds a back button above the page. ShopPageContent(activity)
                // returns a composable lambda, which the trailing () invokes in place.
                Column(Modifier.fillMaxSize()) {
                    OutlinedButton(onClick = close, modifier = Modifier.padding(12.dp)) { Text("Zurück") }
                    ShopPageContent(activity)()
                }
            }
        }
        // The card shows while tripEndResult is non-null. Its dismiss callback sets it back to
        // null.
        tripEndResult.value?.let { result ->
            TripEndCard(result, tripEndStreak.value, tripEndBest.value, tripEndBadges.value) { tripEndResult.value = null }
        }
        // The splash is the last child, so it draws above everything, including the menu and the
        // trip-end card.
        if (splash) SplashOverlay { splash = false }
    }
}

/** Persönliche Bestwerte als eine Zeile, z. B. "0–100 6.8s · ¼mi 14.9s · Vmax 182". */
private fun recordsLine(activity: MainActivity): String {
    // Values of 0 or less count as "no record" and are dropped by listOfNotNull. Example:
    // best0100Ms 6800 becomes "0–100 6.8s", and topKmh 0 is left out. String.format uses the
    // default locale, so on a German device the separator is a comma (6,8s).
    val parts = listOfNotNull(
        RecordsStore.best0100Ms(activity).takeIf { it > 0 }?.let { "0–100 %.1fs".format(it / 1000.0) },
        RecordsStore.bestQuarterMs(activity).takeIf { it > 0 }?.let { "¼mi %.1fs".format(it / 1000.0) },
        RecordsStore.topKmh(activity).takeIf { it > 0 }?.let { "Vmax $it" },
    )
    // If there is no record at all, a single placeholder line replaces the list.
    return if (parts.isEmpty()) "Noch keine Rekorde" else parts.joinToString(" · ")
}

/** Service-Seite: die Funktionen aus [ServiceFunctions] mit ihrem Stand. */
@Composable
private fun ServicePage() {
    // One card per entry of ServiceFunctions.all, in that list's order, inside a scrolling column.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("🛠 Service", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        ServiceFunctions.all.forEach { f ->
            Column(
                Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp)).padding(12.dp),
            ) {
                Text(f.name, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text(f.descDe, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                // The status label gets the STN note appended only when needsStn is set.
                Text(
                    f.status.labelDe + if (f.needsStn) " · STN-Adapter nötig" else "",
                    color = MaterialTheme.colorScheme.primary, fontSize = 12.sp,
                )
            }
        }
    }
}
