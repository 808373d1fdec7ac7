/*
 * Runs the driver HUD activity. onCreate copies stored preferences into Compose state holders,
 * builds the audio-focus request and tone generator, and creates a vision provider based on pro
 * status. It then requests all missing runtime permissions in one batch and composes one of four
 * screens: system test, log, onboarding or the main HUD. Permission results return through
 * permissionLauncher, which repeats the follow-up steps from onCreate. The main composition
 * subscribes to drive, motion, vision and OBD flows, and passes each relevant change to a sync
 * function through a LaunchedEffect keyed on the values it depends on. Audible cues go through
 * duckOthers, which holds transient audio focus until 2.5 s after the last cue.
 */
package de.obvevan.driverhud

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.core.content.ContextCompat
import de.obvevan.driverhud.coreui.DriverHudTheme
import de.obvevan.driverhud.dashboard.Badges
import de.obvevan.driverhud.dashboard.Presets
import de.obvevan.driverhud.dashboard.PresetStore
import de.obvevan.driverhud.location.BleObdEngine
import de.obvevan.driverhud.location.CollisionWarning
import de.obvevan.driverhud.location.DriftMeter
import de.obvevan.driverhud.location.HazardIndex
import de.obvevan.driverhud.location.HazardReportStore
import de.obvevan.driverhud.location.HuReminder
import de.obvevan.driverhud.location.IdleMonitor
import de.obvevan.driverhud.location.LapTimer
import de.obvevan.driverhud.location.ObdData
import de.obvevan.driverhud.location.OnewayIndex
import de.obvevan.driverhud.location.ProximityAlert
import de.obvevan.driverhud.location.SunCalc
import de.obvevan.driverhud.location.TripScoreResult
import de.obvevan.driverhud.vision.SpeedSign

class MainActivity : ComponentActivity() {

    private var V2_CV_FEATURES = false
    /**
     * Read once in onCreate and passed to VisionProviders.create, so it decides which vision
     * provider the activity gets.
     */
    private var proUnlocked = false
    /**
     * Nullable because construction is wrapped in runCatching. Every use goes through ?., so a
     * failed voice setup only silences spoken alerts.
     */
    private var voice: VoiceAlerts? = null
    /**
     * When this or showLog is true, setContent draws only that screen and returns early, skipping
     * onboarding and the HUD.
     */
    val showSystemTest = mutableStateOf(false)


    val showLog = mutableStateOf(false)
    val showMenu = mutableStateOf(false)
    private val reportMode = mutableStateOf<String?>(null)
    /**
     * These state holders mirror persisted preferences for the UI. The toggle functions flip the
     * stored preference and then copy it here.
     */
    val themeMode = mutableStateOf(ThemePrefs.Mode.AUTO)
    val loggingEnabled = mutableStateOf(true)
    val soundEnabled = mutableStateOf(true)

    /**
     * Assigned in onCreate before the first permission request, so the launcher callback and
     * onDestroy can use it.
     */
    lateinit var vision: VisionProvider
    /**
     * Makes vision.bind run at most once, even though bindVisionIfReady runs from onCreate and
     * again after every permission result.
     */
    private var visionBound = false
    lateinit var incident: IncidentBuffer

    private val locationGranted = mutableStateOf(false)
    private val bleGranted = mutableStateOf(false)

    /**
     * Registered as a field initializer, so registration happens before the activity starts.
     * Location is OR-ed with its previous value because a later BLE-only request returns a result
     * map without location keys. Without the OR, for example, requestBlePermissions would reset a
     * granted location back to false.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        locationGranted.value =
            locationGranted.value ||
                result[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                result[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // BLUETOOTH_SCAN/CONNECT gehören zur selben Anfrage (Android 12+).
        bleGranted.value = hasBlePermission()
        // Repeats the post-permission steps from onCreate. Anything newly granted is picked up
        // here.
        bindVisionIfReady()
        maybeStartLogging()
        checkHuReminder()
        // Drive-Flow sofort starten.
        DriveHub.ensureStarted(applicationContext)
    }

    /**
     * Binds only once every permission the provider declares is granted. Otherwise it returns and
     * waits for a later permission result.
     */
    private fun bindVisionIfReady() {
        if (visionBound) return
        val missing = vision.requiredPermissions.any { !isGranted(it) }
        if (missing) return
        visionBound = true
        vision.bind(this)
    }

    private fun isGranted(perm: String): Boolean =
        ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED

    private fun hasLocationPermission(): Boolean =
        isGranted(Manifest.permission.ACCESS_FINE_LOCATION) ||
            isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Before Android 12, BLE scanning depends on location permission, so the check falls back to
     * it there.
     */
    private fun hasBlePermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            isGranted(Manifest.permission.BLUETOOTH_SCAN) && isGranted(Manifest.permission.BLUETOOTH_CONNECT)
        } else hasLocationPermission()

    /** BLE-Berechtigung nachfragen (für den Bluetooth-OBD-Adapter). */
    fun requestBlePermissions() {
        // Below Android 12 there is no separate BLE permission, so nothing is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val need = mutableListOf<String>()
        if (!isGranted(Manifest.permission.BLUETOOTH_SCAN)) need += Manifest.permission.BLUETOOTH_SCAN
        if (!isGranted(Manifest.permission.BLUETOOTH_CONNECT)) need += Manifest.permission.BLUETOOTH_CONNECT
        // If both permissions are already granted, nothing is launched and the callback does not
        // run.
        if (need.isNotEmpty()) permissionLauncher.launch(need.toTypedArray())
    }

    /**
     * Needs both granted location and the stored logging preference. It runs from onCreate and
     * after each permission result, so DriveLogService.start can be called more than once.
     */
    private fun maybeStartLogging() {
        if (locationGranted.value && LoggingPrefs.isEnabled(this)) DriveLogService.start(this)
    }

    /**
     * Posts at most one reminder per phase. HuReminder.shouldNotify compares the current phase
     * with the last stored phase, and returns early when there is no status at all.
     */
    private fun checkHuReminder() {
        val s = HuPrefs.status(applicationContext) ?: return
        if (!HuReminder.shouldNotify(
                s.phase, HuPrefs.lastPhase(applicationContext))) return
        // Without the notification permission (Android 13+) the phase stays open, so the post
        // follows once the permission result arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !isGranted(Manifest.permission.POST_NOTIFICATIONS)) return
        // The phase is stored before the post. A failure inside the runCatching below therefore
        // does not lead to another post for the same phase.
        HuPrefs.setLastPhase(applicationContext, s.phase)
        runCatching {
            val nm = getSystemService(NotificationManager::class.java)!!
            // The channel is created only when it does not exist yet, so later calls reuse it.
            if (nm.getNotificationChannel("hu_reminder") == null)
                nm.createNotificationChannel(NotificationChannel(
                    "hu_reminder", "TÜV/AU-Erinnerung",
                    NotificationManager.IMPORTANCE_DEFAULT))
            val n = Notification.Builder(this, "hu_reminder")
                .setContentTitle("TÜV / AU")
                .setContentText(HuReminder.message(s))
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setAutoCancel(true).build()
            // The fixed notification id means a new reminder replaces the previous one instead of
            // adding another.
            nm.notify(4711, n)
        }
    }

    /**
     * The stored preference is the source of truth: it is flipped, mirrored into loggingEnabled,
     * and the service is started or stopped. Unlike maybeStartLogging, this does not check
     * locationGranted.
     */
    fun toggleLogging() {
        val newOn = !LoggingPrefs.isEnabled(this)
        LoggingPrefs.setEnabled(this, newOn)
        loggingEnabled.value = newOn
        if (newOn) DriveLogService.start(this) else DriveLogService.stop(this)
    }

    /**
     * NEW_TASK is added to the view intent. Any exception from startActivity, such as no app
     * handling the URL, ends in the toast instead.
     */
    fun openUrl(url: String) {
        runCatching {
            startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.onFailure {
            Toast.makeText(this, "Konnte den Link nicht öffnen", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only persists the flag and mirrors it into soundEnabled. The beep functions below check
     * WarnPrefs.soundEffective instead.
     */
    fun toggleSound() {
        val newOn = !SoundPrefs.isEnabled(this)
        SoundPrefs.setEnabled(this, newOn)
        soundEnabled.value = newOn
    }

    /** "Alle Visualisierungen" — respektiert die Pro-Typ-Auswahl in Einstellungen. */
    fun toggleVisualMaster() {
        // After the master flips, refreshWarnVisual reloads the four effective per-type flags so
        // the HUD follows the new master value.
        val newOn = !WarnPrefs.visualMaster(this)
        WarnPrefs.setVisualMaster(this, newOn)
        visualMaster.value = newOn
        refreshWarnVisual()
    }

    
fun setThemeMode(m: ThemePrefs.Mode) {
        ThemePrefs.set(this, m); themeMode.value = m
    }

/**
 * Turning voice off also stops any utterance already playing. Turning it on only affects later say
 * calls.
 */
fun toggleVoice() {
        val newOn = !VoicePrefs.isEnabled(this)
        VoicePrefs.setEnabled(this, newOn)
        voiceEnabled.value = newOn
        if (!newOn) runCatching { voice?.stopSpeaking() }
    }

    /**
     * Ducks other audio before speaking so the focus request comes before speech starts. Nothing
     * happens while voiceEnabled is false.
     */
    fun say(text: String) {
        if (voiceEnabled.value) { duckOthers(); voice?.speak(text) }
    }

    /**
     * Null if creating the ToneGenerator failed. The beep functions then do nothing, because every
     * call goes through ?.
     */
    private var tone: ToneGenerator? = null
    private var toneVolume = 80
    // Audio-Fokus: Signale senken andere Audioquellen kurz ab.
    private var audioManager: AudioManager? = null
    private var audioFocusReq: AudioFocusRequest? = null
    /**
     * True while the duck focus is held, so later cues inside the same window do not request focus
     * again. abandonDuck clears it.
     */
    private var focusHeld = false
    /**
     * The default of 80 is replaced in onCreate by the stored volume.
     */
    val audioState = mutableStateOf(80)
    val duckState = mutableStateOf(true)
    private val uiHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance lets removeCallbacks cancel the pending release. A new lambda on
     * each call would never match the posted one.
     */
    private val releaseDuck = Runnable { abandonDuck() }

    /**
     * Releases the old generator before creating a new one. A failed creation leaves tone as null.
     */
    private fun rebuildTone() {
        runCatching { tone?.release() }
        tone = runCatching {
            ToneGenerator(AudioManager.STREAM_MUSIC, toneVolume.coerceIn(0, 100))
        }.getOrNull()
    }

    /**
     * Clamps, stores and mirrors the percentage, and passes it to voice as a 0..1 fraction. For
     * example, 150 becomes 100 and voice gets 1.0f; 45 gives 0.45f.
     */
    fun setAudioVolume(pct: Int) {
        toneVolume = pct.coerceIn(0, 100)
        AudioPrefs.setVolumePct(applicationContext, toneVolume)
        audioState.value = toneVolume
        voice?.setVolume(toneVolume / 100f)
        rebuildTone()   // ToneGenerator-Lautstärke ist fix → neu bauen
    }

    /**
     * Turning ducking off releases any held focus right away. Turning it on takes effect with the
     * next cue.
     */
    fun toggleDuck() {
        val newOn = !AudioPrefs.isDuckEnabled(applicationContext)
        AudioPrefs.setDuckEnabled(applicationContext, newOn)
        duckState.value = newOn
        if (!newOn) abandonDuck()
    }

    /**
     * Each cue cancels and re-posts the release, so a run of cues keeps focus continuously.
     * Example: cues at 0 s and 2 s mean focus is released at 4.5 s.
     */
    private fun duckOthers() {
        if (!duckState.value) return
        val am = audioManager ?: return; val req = audioFocusReq ?: return
        // A denied request or an exception counts as not held, so the next cue tries again.
        if (!focusHeld) focusHeld = runCatching {
            am.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        }.getOrDefault(false)
        uiHandler.removeCallbacks(releaseDuck)
        uiHandler.postDelayed(releaseDuck, 2500)   // ~2,5 s nach letztem Cue Fokus freigeben
    }

    /**
     * Does nothing when the audio manager or request is missing, or when focus is not held.
     */
    private fun abandonDuck() {
        val am = audioManager ?: return; val req = audioFocusReq ?: return
        if (focusHeld) { runCatching { am.abandonAudioFocusRequest(req) }; focusHeld = false }
    }

    // Warn-Ausgabe (Pro-Typen): Sound folgt der Sound-Matrix,
    // Bildschirm der Bildschirm-Matrix; pro Typ je Sound/Bildschirm einzeln aus.
    val visualMaster = mutableStateOf(true)
    val voiceEnabled = mutableStateOf(true)
    val warnVisTempo = mutableStateOf(true)
    val warnVisGefahr = mutableStateOf(true)
    val warnVisEinbahn = mutableStateOf(true)
    val warnVisMotor = mutableStateOf(true)

    /**
     * Recomputes the four per-type screen flags from WarnPrefs. This is called at startup and
     * after the master toggle.
     */
    fun refreshWarnVisual() {
        warnVisTempo.value = WarnPrefs.visualEffective(this, WarnPrefs.Kind.TEMPO)
        warnVisGefahr.value = WarnPrefs.visualEffective(this, WarnPrefs.Kind.GEFAHR)
        warnVisEinbahn.value = WarnPrefs.visualEffective(this, WarnPrefs.Kind.EINBAHN)
        warnVisMotor.value = WarnPrefs.visualEffective(this, WarnPrefs.Kind.MOTOR)
    }

    /**
     * Plays nothing unless TEMPO sound is enabled, and ducks only when a tone will play. An urgent
     * cue plays BEEP2 for 300 ms; otherwise BEEP plays for 120 ms.
     */
    fun beepSpeed(urgent: Boolean = false) {
        if (!WarnPrefs.soundEffective(this, WarnPrefs.Kind.TEMPO)) return
        duckOthers()
        runCatching { if (urgent) tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 300) else tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 120) }
    }

    /**
     * The sound gate depends on the warning kind passed in. A near hazard plays BEEP2 for 300 ms,
     * a farther one BEEP for 150 ms.
     */
    fun beepHazard(near: Boolean, kind: WarnPrefs.Kind) {
        if (!WarnPrefs.soundEffective(this, kind)) return
        duckOthers()
        runCatching {
            if (near) tone?.startTone(ToneGenerator.TONE_PROP_BEEP2, 300) else tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        }
    }

    /**
     * The order matters. Audio and preferences are ready before any cue can play. The vision
     * provider exists before its required permissions are added to the request list.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display on while this activity's window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        runCatching { voice = VoiceAlerts(applicationContext) }
        audioManager = getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        // Requests transient focus that lets other apps keep playing at lower volume, tagged as
        // navigation guidance. Focus-change callbacks are ignored.
        audioFocusReq = AudioFocusRequest.Builder(
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        ).setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        ).setWillPauseWhenDucked(false)
            .setOnAudioFocusChangeListener { }
            .build()
        // The stored volume is loaded before rebuildTone, so the first generator already uses it.
        toneVolume = AudioPrefs.volumePct(applicationContext)
        audioState.value = toneVolume
        duckState.value = AudioPrefs.isDuckEnabled(applicationContext)
        voice?.setVolume(toneVolume / 100f)
        rebuildTone()
        proUnlocked = ProEntitlement.isUnlocked(applicationContext)
        loggingEnabled.value = LoggingPrefs.isEnabled(applicationContext)
        soundEnabled.value = SoundPrefs.isEnabled(applicationContext)
        visualMaster.value = WarnPrefs.visualMaster(applicationContext)
        voiceEnabled.value = VoicePrefs.isEnabled(applicationContext)
        refreshWarnVisual()
        themeMode.value = ThemePrefs.get(applicationContext)

        // Vision-Provider je nach Pro-Status.
        vision = VisionProviders.create(applicationContext, proUnlocked)

        // Both flags start from the permissions actually granted, not from any earlier result.
        locationGranted.value = hasLocationPermission()
        bleGranted.value = hasBlePermission()

        // Collects every missing permission so the user sees one combined request. Both fine and
        // coarse location are added only when neither is granted.
        val missing = mutableListOf<String>()
        if (!locationGranted.value) {
            missing += Manifest.permission.ACCESS_FINE_LOCATION
            missing += Manifest.permission.ACCESS_COARSE_LOCATION
        }
        // Only the vision permissions not yet granted are added.
        missing += vision.requiredPermissions.filter { !isGranted(it) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !isGranted(Manifest.permission.POST_NOTIFICATIONS)
        ) missing += Manifest.permission.POST_NOTIFICATIONS
        // Aktives Dashboard braucht OBD → BLE-Berechtigungen anfragen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // BLE is requested at startup only when the active preset needs OBD. Otherwise
            // requestBlePermissions can ask for it later.
            val p = Presets.byId(
                PresetStore.activeId(applicationContext))
            if (p != null && p.needsObd) {
                if (!isGranted(Manifest.permission.BLUETOOTH_SCAN)) missing += Manifest.permission.BLUETOOTH_SCAN
                if (!isGranted(Manifest.permission.BLUETOOTH_CONNECT)) missing += Manifest.permission.BLUETOOTH_CONNECT
            }
        }
        // SMS permission is requested only while the emergency feature is enabled.
        if (EmergencyPrefs.isEnabled(applicationContext) && !isGranted(Manifest.permission.SEND_SMS))
            missing += Manifest.permission.SEND_SMS
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
        // Wenn schon alles erteilt ist, binden wir die Vision sofort.
        bindVisionIfReady()
        // These steps run now with whatever is already granted. If a request was launched, they
        // run again in the callback once results arrive.
        maybeStartLogging()
        checkHuReminder()
        // Drive-Flow sofort starten.
        DriveHub.ensureStarted(applicationContext)

        // Created once per onCreate. The composition calls ble.data() again whenever bleGranted
        // changes.
        val ble = BleObdEngine(applicationContext)
        incident = IncidentBuffer(applicationContext)

        setContent {
            if (showSystemTest.value) { DriverHudTheme { SystemTestContent(this)() }; return@setContent }
            if (showLog.value) { DriverHudTheme { LogScreenContent(this)() }; return@setContent }
            // Read once per composition lifetime. onboardingScreen receives the state so it can
            // switch to the HUD.
            val onboarded = remember { mutableStateOf(PresetStore.isOnboarded(applicationContext)) }
            if (!onboarded.value) {
                DriverHudTheme { onboardingScreen(this, onboarded) }
                return@setContent
            }

            // Indizes einmalig asynchron laden.
            val oneway = produceState<OnewayIndex?>(initialValue = null) {
                // Each index loads once, because produceState has no keys. It stays null until
                // loading finishes.
                loadOnewayIndex(this@MainActivity) }
            val roundabout = produceState<HazardIndex?>(initialValue = null) {
                loadRoundaboutIndex(this@MainActivity) }
            val crossing = produceState<HazardIndex?>(initialValue = null) {
                loadCrossingIndex(this@MainActivity) }
            val driveState = DriveHub.state.collectAsState()
            val rawDrive = driveState.value

            // Theme-Modus aus Einstellungen; bei "Auto" Tag/Nacht nach Sonnenstand
            // am Ort, ohne Position Nacht.
            val night = when (themeMode.value) {
                ThemePrefs.Mode.DAY -> false
                ThemePrefs.Mode.NIGHT -> true
                // Night applies in AUTO mode unless both coordinates are known. With a position,
                // SunCalc decides from the current time.
                ThemePrefs.Mode.AUTO -> rawDrive.latDeg?.let { la ->
                    rawDrive.lonDeg?.let { lo -> SunCalc.isNight(System.currentTimeMillis(), la, lo) }
                } ?: true
            }

            // Ampelzustand der Vision verarbeiten.
            val vstate = vision.state.collectAsState()
            // Keeps the latest vision state available to pollTrafficLights without restarting its
            // Unit-keyed effect.
            val vstateNow = rememberUpdatedState(vstate.value)
            LaunchedEffect(Unit) { pollTrafficLights(vstateNow, this@MainActivity) }
            // Erkannte Tempolimit-Schilder übernehmen.
            val speedSignState = vision.signState.collectAsState()
            val speedSign = remember { mutableStateOf<SpeedSign?>(null) }
            val speedSignAt = remember { mutableStateOf(0L) }
            val sign = speedSignState.value
            // Restarts the sign sync every time a different sign value arrives.
            LaunchedEffect(sign) {
                speedSignSync(this@MainActivity, speedSignState, speedSign, speedSignAt) }
            val vehicleDist = vision.vehicleDistanceM.collectAsState()
            val motion = DriveHub.motion.collectAsState()
            // OBD-Datenstrom neu holen, sobald sich die BLE-Berechtigung ändert.
            val bleOk = bleGranted.value
            // Remembered with bleOk as the key, so a permission change creates a new flow and
            // collectAsState subscribes again.
            val obdFlow = remember(bleOk) { ble.data() }
            val obd = obdFlow.collectAsState(initial = ObdData())
            val data = obd.value
            LaunchedEffect(data) { obdSnapshotSync(obd) }
            // OBD-Tempo als Ersatz, wenn der GPS-Fix fehlt oder ungenauer als 25 m ist.
            var displayDrive = rawDrive
            // A missing accuracy counts as 9999 m, which is bad. Example: a fix with 30 m accuracy
            // plus a connected OBD reporting speed makes the display use OBD speed.
            val gpsBad = !rawDrive.hasFix || (rawDrive.accuracyM ?: 9999f) > 25f
            if (gpsBad && obd.value.connected == true && obd.value.speedKmh != null) {
                // Only speed and its source flag are replaced. Position and every other field
                // still come from GPS.
                displayDrive = rawDrive.copy(speedKmh = obd.value.speedKmh!!, speedIsObd = true)
            }
            LaunchedEffect(
                displayDrive.speedKmh, displayDrive.speedIsObd, obd.value.gear, displayDrive.speedLimitKmh
            ) {
                speedStateSync(displayDrive, obd)
            }
            // Außentemperatur-Warnung bei Glätte-Gefahr (+2..-2 °C).
            val frost = remember { mutableStateOf(false) }
            LaunchedEffect(obd.value.ambientC) {
                // Uses a dead band between +2 and -2 °C. At 1.5 °C the previous state stays; 3 °C
                // clears frost and -3 °C sets it. Null clears frost without logging, and a
                // temperature is logged only when the state changes.
                val a = obd.value.ambientC ?: run { frost.value = false; return@LaunchedEffect }
                val nv = when { a > 2 -> false; a < -2 -> true; else -> frost.value }
                if (nv != frost.value) { frost.value = nv
                    EventLogs.logTemp(applicationContext, a, null) }
            }
            // Tankstand-Warnung.
            val fuelWarned = remember { mutableStateOf(false) }
            val lowFuel = remember { mutableStateOf(false) }
            LaunchedEffect(obd.value.fuelPct) {
                fuelSync(this@MainActivity, fuelWarned, obd, lowFuel) }
            // These three updated states feed the long-running pollSensors loop with current
            // values.
            val motionNow = rememberUpdatedState(motion.value)
            val driveNow = rememberUpdatedState(rawDrive)
            val obdNow = rememberUpdatedState(data)
            val eco = DriveHub.eco.collectAsState()
            val safety = DriveHub.safety.collectAsState()
            // Fahrtbewertung und Abzeichen.
            val tripEndResult = remember { mutableStateOf<TripScoreResult?>(null) }
            val tripEndStreak = remember { mutableStateOf(0) }
            val tripEndBest = remember { mutableStateOf(false) }
            val tripEndBadges = remember { mutableStateOf(emptyList<Badges.Badge>()) }
            LaunchedEffect(Unit) {
                collectTripEnds(tripEndStreak, tripEndBest, tripEndBadges, tripEndResult)
            }
            // Laufende Auswertung von Bewegung, Position und OBD.
            LaunchedEffect(Unit) {
                pollSensors(motionNow, driveNow, obdNow, this@MainActivity) }

            val tripM = DriveHub.tripM.collectAsState()
            val maxKmh = DriveHub.maxKmh.collectAsState()
            val moveTime = DriveHub.moveMs.collectAsState()
            // Average speed is km divided by hours of moving time. Example: 5000 m over 600000 ms
            // gives 5 / 0.1667 = 30 km/h. Under one second of moving time it shows 0, and toInt
            // truncates the result.
            val avg = if (moveTime.value > 1000L)
                ((tripM.value / 1000.0) / (moveTime.value / 3_600_000.0)).toInt() else 0

            // Bei neuer Position oder Geschwindigkeit: der Stillstand kommt oft erst am selben Ort.
            LaunchedEffect(rawDrive.latDeg, rawDrive.lonDeg, rawDrive.speedKmh) {
                locationSync(obdNow, driveState) }

            // State shared with speedKmhSync. It is re-evaluated on every change of drive speed.
            val moving = remember { mutableStateOf(false) }
            val driveSpeed = driveState.value.speedKmh
            LaunchedEffect(driveSpeed) { speedKmhSync(this@MainActivity, driveState, moving) }

            // Hinweis bei Gefahrenstelle.
            val lastHazardBand = remember { mutableStateOf(0) }
            val hazardDistance = rawDrive.hazardDistanceM
            LaunchedEffect(hazardDistance) {
                hazardSync(rawDrive, this@MainActivity, lastHazardBand) }

            // Tempolimit-Signale, gedrosselt.
            val lastLimitCueMs = remember { mutableStateOf(0L) }
            val lastLimitAtChange = remember { mutableStateOf(0L) }
            LaunchedEffect(rawDrive.speedKmh, rawDrive.speedLimitKmh) {
                limitSync(rawDrive, this@MainActivity, lastLimitCueMs, lastLimitAtChange) }

            // Einbahnstraßen-Warnung.
            val onewayWarned = remember { mutableStateOf(false) }
            val lastOnewayAt = remember { mutableStateOf(0L) }
            LaunchedEffect(rawDrive.latDeg, rawDrive.lonDeg, rawDrive.headingDeg, rawDrive.speedKmh) {
                onewaySync(rawDrive, this@MainActivity, oneway, lastOnewayAt, onewayWarned) }

            // Annäherungs-Alarm für Kreisverkehre und Übergänge.
            val roundaboutAlert = remember { ProximityAlert(200, 280, 10_000L, 20) }
            val crossingAlert = remember { ProximityAlert(100, 170, 8_000L, 25) }
            LaunchedEffect(rawDrive.latDeg, rawDrive.lonDeg, rawDrive.headingDeg, rawDrive.speedKmh) {
                proximitySync(rawDrive, this@MainActivity, roundaboutAlert, crossingAlert, roundabout, crossing) }

            // Rundenzeit und Drift-Messung.
            val lap = remember { LapTimer() }
            val drift = remember { DriftMeter() }
            val lapFlash = remember { mutableStateOf(LapTimer.State()) }
            val driftResult = remember { mutableStateOf(DriftMeter.State()) }
            LaunchedEffect(rawDrive.latDeg, rawDrive.lonDeg) {
                lapSync(rawDrive, lap, drift, lapFlash, motion, driftResult) }

            // Gemeldete Gefahrenstellen laden und bei Annäherung warnen.
            val hazardReports = remember { HazardReportStore() }
            LaunchedEffect(Unit) {
                loadHazardReports(hazardReports, this@MainActivity) }
            val reportAlert = remember { ProximityAlert(250, 330, 12_000L, 20) }
            LaunchedEffect(rawDrive.latDeg, rawDrive.lonDeg, rawDrive.headingDeg, rawDrive.speedKmh) {
                warnAheadHazard(rawDrive, hazardReports, reportAlert, this@MainActivity) }

            // Motor-/Fahrzeug-Gesundheit aus OBD-Daten.
            val coolantWarn = remember { mutableStateOf(0) }
            val coolantC = data.coolantC
            val obdConnected = data.connected
            LaunchedEffect(coolantC, obdConnected) {
                coolantSync(this@MainActivity, obd, coolantWarn) }
            // The idle threshold is read only on first composition, so changing the setting later
            // does not affect this monitor.
            val idle = remember { IdleMonitor(FeatureFlags.idleThresholdS(this@MainActivity)) }
            LaunchedEffect(data.connected, data.rpm, rawDrive.speedKmh) {
                idleSync(this@MainActivity, idle, rawDrive, obd) }
            // Bordspannung überwachen.
            val lastVoltWarnMs = remember { mutableStateOf(0L) }
            val lowVoltage = remember { mutableStateOf(false) }
            LaunchedEffect(data.voltage, data.connected, data.rpm) {
                voltageSync(this@MainActivity, obd, lastVoltWarnMs, lowVoltage) }

            // Kollisionswarnung aus Abstand und Tempo.
            val collisionAlert = remember { mutableStateOf(CollisionWarning.Level.NONE) }
            // Uses displayDrive, so the collision check works with OBD speed when GPS is poor.
            LaunchedEffect(vehicleDist.value, displayDrive.speedKmh) {
                collisionSync(this@MainActivity, displayDrive, motion, vehicleDist, collisionAlert) }
            // The computed night flag selects the theme palette for the whole HUD.
            DriverHudTheme(night) {
                mainScreen(displayDrive, this, avg, rawDrive, hazardReports, lap, drift, locationGranted, vstate, motion, obd, tripM, maxKmh, eco, safety, onewayWarned, lapFlash, driftResult, tripEndResult, tripEndStreak, tripEndBest, tripEndBadges)
            }
        }
    }

    /**
     * The pending duck release is cancelled before focus is abandoned, so the delayed runnable
     * cannot fire after teardown. Then the tone and voice engines are released.
     */
    override fun onDestroy() {
        super.onDestroy()
        vision.close()
        uiHandler.removeCallbacks(releaseDuck)
        abandonDuck()
        tone?.release()
        voice?.shutdown()
    }
}
