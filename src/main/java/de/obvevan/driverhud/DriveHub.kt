/*
 * Turns GPS fixes and motion readings into shared StateFlows for the whole process, adding a speed
 * limit, hazard distance and no-passing flag to each fix, and adding up trip distance, moving time
 * and top speed. The first ensureStarted call creates one scope, restores a recent trip from
 * SharedPreferences, loads both CSV indexes on IO, and starts the motion collector, a 100 ms
 * scoring loop and a 1 s trip loop. GPS starts separately and only once location permission
 * exists, so calling ensureStarted again after a grant starts it. The trip loop closes a segment
 * after three minutes of standstill, scores and stores it, and emits a TripEnd. Lifetime distance
 * from fixes is buffered and flushed to BadgeStore under the object's monitor.
 */
package de.obvevan.driverhud

import android.Manifest
import android.content.Context
import androidx.core.content.ContextCompat
import de.obvevan.driverhud.dashboard.BadgeStore
import de.obvevan.driverhud.dashboard.Badges
import de.obvevan.driverhud.dashboard.RecordsStore
import de.obvevan.driverhud.dashboard.TripScoreStore
import de.obvevan.driverhud.location.DriveScore
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.HazardIndex
import de.obvevan.driverhud.location.LocationEngine
import de.obvevan.driverhud.location.MotionEngine
import de.obvevan.driverhud.location.MotionState
import de.obvevan.driverhud.location.SpeedLimitIndex
import de.obvevan.driverhud.location.TripDistanceMeter
import de.obvevan.driverhud.location.TripScoreMeter
import de.obvevan.driverhud.location.TripScoreResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Zentrale, prozess-globale Verdrahtung von Fahrt- (GPS) und Telemetrie-Engines (Motion).
 *
 * [ensureStarted] ist idempotent.
 */
object DriveHub {

    /**
     * Stays null until the first ensureStarted; its being non-null is the only guard against
     * launching the loops twice, and SupervisorJob keeps one failing child from cancelling the
     * others.
     */
    private var scope: CoroutineScope? = null
    /**
     * Once set, later ensureStarted calls do not open a second LocationEngine collector.
     */
    private var gpsJob: Job? = null

    private val _state = MutableStateFlow(DriveState())
    val state: StateFlow<DriveState> = _state.asStateFlow()

    private val _motion = MutableStateFlow(MotionState())
    val motion: StateFlow<MotionState> = _motion.asStateFlow()

    /**
     * Trip distance in metres across all segments; segStartM marks where the current segment began
     * inside this total.
     */
    private val _tripM = MutableStateFlow(0.0)
    val tripM: StateFlow<Double> = _tripM.asStateFlow()

    private val _maxKmh = MutableStateFlow(0)
    val maxKmh: StateFlow<Int> = _maxKmh.asStateFlow()

    /**
     * Grows only on trip ticks at 3 km/h or more, by at most 2000 ms per tick.
     */
    private val _moveMs = MutableStateFlow(0L)
    val moveMs: StateFlow<Long> = _moveMs.asStateFlow()

    /**
     * Both start at 100 and are overwritten from driveScore every 100 ms once the scoring loop
     * runs.
     */
    private val _eco = MutableStateFlow(100)
    val eco: StateFlow<Int> = _eco.asStateFlow()
    private val _safety = MutableStateFlow(100)
    val safety: StateFlow<Int> = _safety.asStateFlow()

    private val tripMeter = TripScoreMeter()
    private val driveScore = DriveScore()
    private val distance = TripDistanceMeter()

    /**
     * Set in the first ensureStarted before any loop launches, which startMotion relies on when it
     * reads it with !!.
     */
    internal var appCtx: Context? = null

    /**
     * Segment-Trip-Engine. Ein „Trip" ist ein Drive-Segment: endet bei 3 Min Stillstand.
     * Feuert nur beim Übergang fahrend→steht, nie mitten in der Fahrt.
     */
    data class TripEnd(
        val result: TripScoreResult,
        val calmStreak: Int,
        val isNewBest: Boolean,
        val newBadges: List<Badges.Badge>,
    )

    /**
     * tryEmit never suspends: one slot holds a TripEnd for a slow collector, a full buffer makes
     * it return false, and with no collector the event is dropped.
     */
    private val _tripEnds = MutableSharedFlow<TripEnd>(extraBufferCapacity = 1)
    val tripEnds: SharedFlow<TripEnd> = _tripEnds.asSharedFlow()

    /**
     * stillMs counts standstill in 1000 ms steps and segScored blocks scoring the same stop twice;
     * both are changed only in the trip loop.
     */
    private var segStartM = 0.0
    private var stillMs = 0L
    private var segScored = false

    /**
     * Null until loading finishes, and stays null if the asset is missing or fails to parse, so
     * lookups in onFix give null.
     */
    private val _limitIndex = MutableStateFlow<SpeedLimitIndex?>(null)
    val limitIndex: StateFlow<SpeedLimitIndex?> = _limitIndex.asStateFlow()
    private val _hazardIndex = MutableStateFlow<HazardIndex?>(null)
    val hazardIndex: StateFlow<HazardIndex?> = _hazardIndex.asStateFlow()

    /** Startet alle Engines einmalig und nutzt bei bereits erteilter Permission das GPS sofort. */
    fun ensureStarted(context: Context) {
        // Only the application context is kept, so no Activity is held by this object.
        val ctx = context.applicationContext
        if (scope == null) {
            appCtx = ctx
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { s ->
                restoreTrip(ctx)
                loadIndexes(ctx, s)
                startMotion(s)
                startScoringLoop(s)
                startTripLoop(ctx, s)
            }
        }
        // Sits outside the scope check so a call made after the permission grant can still start
        // GPS.
        startGpsIfPermitted(ctx)
    }

    /**
     * Either fine or coarse location permission is enough.
     */
    private fun hasLocation(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED

    /** Startet nur die GPS-Quelle, sobald Standortberechtigung vorliegt. */
    private fun startGpsIfPermitted(ctx: Context) {
        val s = scope ?: return
        if (gpsJob != null || !hasLocation(ctx)) return
        // Each emitted fix is handled by onFix on the scope's Default dispatcher.
        gpsJob = s.launch { LocationEngine(ctx).driveState().collect { onFix(it) } }
    }

    private fun loadIndexes(ctx: Context, s: CoroutineScope) {
        s.launch {
            withContext(Dispatchers.IO) {
                // runCatching turns a read or parse failure into null, so the hub runs on without
                // that index.
                _limitIndex.value = runCatching {
                    ctx.assets.open("maxspeed_hessen.csv").use { SpeedLimitIndex.parse(it) }
                }.getOrNull()
                _hazardIndex.value = runCatching {
                    ctx.assets.open("hazards_hessen.csv").use { HazardIndex.parse(it) }
                }.getOrNull()
            }
        }
    }

    private fun startMotion(s: CoroutineScope) {
        s.launch {
            MotionEngine(appCtx!!).motion().collect { m -> _motion.value = m }
        }
    }

    private fun onFix(raw: DriveState) {
        val now = System.currentTimeMillis()
        // Without both coordinates the raw state is published unchanged and no distance is added.
        val enriched = if (raw.latDeg != null && raw.lonDeg != null) {
            // Frisches Live-Signal hat Vorrang vor dem OSM-Index.
            val limit = LiveSignState.freshLimit(now) ?: _limitIndex.value?.lookupKmh(raw.latDeg, raw.lonDeg)
            raw.copy(
                speedLimitKmh = limit,
                hazardDistanceM = _hazardIndex.value?.nearestAheadM(raw.latDeg, raw.lonDeg, raw.headingDeg),
                noPassing = LiveSignState.freshNoPassing(now),
            )
        } else raw
        _state.value = enriched
        // Gefahrene Distanz für Trip und Lifetime aufsummieren.
        val lat = raw.latDeg; val lon = raw.lonDeg
        if (lat != null && lon != null) {
            // Only positive amounts returned for this fix are added to the trip and to the
            // lifetime buffer.
            val dm = distance.onFix(lat, lon, enriched.speedKmh)
            if (dm > 0.0) {
                _tripM.value += dm
                // GPS fixes and the trip loop run on different threads; the lock keeps a flush
                // from dropping distance added meanwhile.
                synchronized(this) { pendingLifetimeM += dm }
            }
        }
    }

    /**
     * Time of the previous trip tick, so moving time uses the real gap between ticks rather than
     * an assumed 1000 ms.
     */
    private var lastMoveTickMs = 0L

    private fun startScoringLoop(s: CoroutineScope) {
        s.launch {
            while (isActive) {
                // dtMs is always passed as 100, even when the real delay runs longer.
                delay(100L)
                val st = _state.value
                val mo = _motion.value
                driveScore.update(
                    speedKmh = st.speedKmh,
                    limitKmh = st.speedLimitKmh,
                    lonG = mo.longitudinalG,
                    latG = mo.lateralG,
                    dtMs = 100L,
                )
                _eco.value = driveScore.ecoInt
                _safety.value = driveScore.safetyInt
                // tripMeter collects the counters for the current segment and is cleared by
                // finishSegment and resetTrip.
                tripMeter.update(st.speedKmh, st.speedLimitKmh, mo.longitudinalG, 100L)
            }
        }
    }

    private fun startTripLoop(ctx: Context, s: CoroutineScope) {
        s.launch {
            // Set before the first tick, so that tick measures about one second.
            lastMoveTickMs = System.currentTimeMillis()
            var ticks = 0
            while (isActive) {
                delay(1000L)
                ticks++
                val nowMs = System.currentTimeMillis()
                val spd = _state.value.speedKmh
                // With maxKmh 87 and spd 92 the record is updated and submitted; an equal speed is
                // not submitted again.
                if (spd > _maxKmh.value) {
                    _maxKmh.value = spd
                    // Rekord bei jeder neuen Bestmarke speichern.
                    RecordsStore.submitTop(ctx, spd)
                }
                // Normal ticks add about 1000 ms; a tick 5 s late adds only 2000 ms.
                if (spd >= 3) _moveMs.value += (nowMs - lastMoveTickMs).coerceAtMost(2000L)
                lastMoveTickMs = nowMs

                // Segment-Logik
                if (spd >= 3) { stillMs = 0L; segScored = false }
                else stillMs += 1000L
                // 180 straight ticks below 3 km/h reach 180000 ms and score once; later still
                // ticks skip until the car moves again.
                if (!segScored && stillMs >= 180_000L) {
                    // Segment nach 3 Min Stillstand einmalig werten.
                    segScored = true
                    finishSegment(ctx, nowMs)
                }

                // zyklisch persistieren (alle ~10 s)
                if (ticks % PERSIST_EVERY_TICKS == 0) persistTrip(ctx, nowMs)
                // Lifetime-Distanz (für Badges) nach jedem ~200-m-Schub flushen
                if (pendingLifetimeM >= LIFETIME_FLUSH_M) flushLifetime(ctx)
            }
        }
    }

    // Gepufferte Distanz für die Lifetime-Summe, wird ab ~200 m geschrieben.
    private var pendingLifetimeM = 0.0

    private fun finishSegment(ctx: Context, now: Long) {
        flushLifetime(ctx)  // Distanz mitschreiben, bevor Badges rechnen
        // With tripM 12500 and segStartM 4500 the segment covers 8.0 km.
        val distKm = (_tripM.value - segStartM) / 1000.0
        // If the segment is not scored, it is still dropped: the meter is reset and a new segment
        // starts below.
        if (tripMeter.scorable(distKm) && FeatureFlags.enabled(ctx, FeatureFlags.Feature.TRIP_SCORE)) {
            val r = tripMeter.result(distKm)
            // The best score is read before adding the new entry, so the new score is not compared
            // with itself.
            val prevBest = TripScoreStore.best(ctx)
            TripScoreStore.add(ctx, TripScoreStore.Entry(
                endMs = now, score = r.score, distanceKm = r.distanceKm,
                movingSecs = r.movingSecs, hardBrakes = r.hardBrakes,
                hardAccels = r.hardAccels, overspeedPct = r.overspeedPct))
            // isNewBest needs a previous best of at least 1; for example prevBest 78 and score 82
            // give true.
            _tripEnds.tryEmit(TripEnd(
                result = r,
                calmStreak = TripScoreStore.calmStreak(ctx),
                isNewBest = prevBest >= 1 && r.score > prevBest,
                newBadges = BadgeStore.sync(ctx, now),
            ))
        }
        tripMeter.reset()
        // The next segment starts at the current total, so its distance counts from here.
        segStartM = _tripM.value
        persistTrip(ctx, now)
    }

    /** Ein gespeicherter Trip wird nur innerhalb von 15 Min nach dem letzten Tick fortgesetzt. */
    private const val RESUME_WINDOW_MS = 15L * 60 * 1000

    /**
     * Locks the DriveHub object, the same monitor onFix uses, so adding and zeroing cannot
     * interleave.
     */
    @Synchronized
    private fun flushLifetime(ctx: Context) {
        if (pendingLifetimeM > 0) {
            BadgeStore.addLifetimeM(ctx, pendingLifetimeM)
            pendingLifetimeM = 0.0
        }
    }

    private fun persistTrip(ctx: Context, now: Long) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Metres are cut to whole numbers, and the meter is stored as four pipe-separated values;
        // apply writes in the background.
        prefs.edit()
            .putLong(K_TRIP_M, _tripM.value.toLong())
            .putLong(K_MOVE_MS, _moveMs.value)
            .putInt(K_MAX_KMH, _maxKmh.value)
            .putLong(K_SEG_START, segStartM.toLong())
            .putLong(K_LAST_TICK, now)
            .putString(K_METER, "${tripMeter.hardBrakes}|${tripMeter.hardAccels}|${tripMeter.overspeedMs}|${tripMeter.movingMs}")
            .apply()
    }

    private fun restoreTrip(ctx: Context) {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val last = prefs.getLong(K_LAST_TICK, 0L)
        // A stored tick of 0 or less means no trip was saved.
        if (last <= 0) return
        // A trip older than 15 minutes is not resumed, and every counter keeps its default.
        if (System.currentTimeMillis() - last > RESUME_WINDOW_MS) return
        _tripM.value = prefs.getLong(K_TRIP_M, 0L).toDouble()
        _moveMs.value = prefs.getLong(K_MOVE_MS, 0L)
        _maxKmh.value = prefs.getInt(K_MAX_KMH, 0)
        segStartM = prefs.getLong(K_SEG_START, 0L).toDouble()
        val meter = prefs.getString(K_METER, "") ?: ""
        val parts = meter.split("|")
        // A string without exactly four fields leaves tripMeter as it is, and unreadable fields
        // become 0.
        if (parts.size == 4) {
            tripMeter.restore(
                parts[0].toIntOrNull() ?: 0,
                parts[1].toIntOrNull() ?: 0,
                parts[2].toLongOrNull() ?: 0L,
                parts[3].toLongOrNull() ?: 0L,
            )
        }
    }

    /** Nutzer-Reset aus dem Dashboard: leert die Trip-Anzeige und startet ein frisches Segment. */
    fun resetTrip(ctx: Context) {
        val app = ctx.applicationContext
        // Buffered distance is flushed before clearing, so it still counts toward the lifetime
        // total.
        flushLifetime(app)
        _tripM.value = 0.0
        _moveMs.value = 0L
        _maxKmh.value = 0
        segStartM = 0.0
        tripMeter.reset()
        // Saved right away so a restart inside the resume window restores the cleared trip, not
        // the old one.
        persistTrip(app, System.currentTimeMillis())
    }
    private const val PREFS = "driverhud_prefs"
    /**
     * Metres the lifetime buffer must reach before the trip loop flushes it.
     */
    private const val LIFETIME_FLUSH_M = 200.0
    private const val PERSIST_EVERY_TICKS = 10
    private const val K_TRIP_M = "hub_trip_m"
    private const val K_MOVE_MS = "hub_move_ms"
    private const val K_MAX_KMH = "hub_max_kmh"
    private const val K_SEG_START = "hub_seg_start_m"
    private const val K_LAST_TICK = "hub_last_tick_ms"
    private const val K_METER = "hub_meter"
}
