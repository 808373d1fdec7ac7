/*
 * Builds the driving dashboard in Compose: a swipeable page area above a tab bar, with warning
 * banners and pickers layered on top. DashboardScreen assembles the tab list from the active
 * preset's pages, the enabled modules, the user's custom tabs and a trailing ＋ entry, and holds
 * the selected index as local state that swipes, the tab bar and the dialogs all write. Each page
 * takes its values from the parameters or collects shared state flows (OBD commands, track
 * recording, track comparison) and hands user actions back through callbacks or store objects.
 * Presets, custom tabs, layouts, records and the park position are read from store objects, and
 * the screen re-reads them after each change it makes.
 */
package de.obvevan.driverhud.dashboard

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.ParkStore
import de.obvevan.driverhud.coreui.Fahrwise
import de.obvevan.driverhud.coreui.TrafficLightsView
import de.obvevan.driverhud.location.CarProcedures
import de.obvevan.driverhud.location.DiagnosticHealth
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.DtcCompare
import de.obvevan.driverhud.location.MotionState
import de.obvevan.driverhud.location.ObdCommands
import de.obvevan.driverhud.location.ObdData
import de.obvevan.driverhud.location.ObdDtc
import de.obvevan.driverhud.location.ObdDtcState
import de.obvevan.driverhud.location.ObdVin
import de.obvevan.driverhud.location.Readiness
import de.obvevan.driverhud.location.TrackComparison
import de.obvevan.driverhud.location.TrackRecorder
import java.io.File
import java.util.Calendar

/**
 * Colour aliases used across the pages: green for good or ahead, amber for warnings and mid-range
 * hazards, red for failures, fault codes, the incident button and being behind a reference.
 */
private val OK_GREEN = Fahrwise.OkGreen
private val HAZARD_AMBER = Fahrwise.WarnAmber
private val INCIDENT_RED = Fahrwise.WarnRed

/**
 * Root screen; many parameters only feed nested pages, and the ones a page does not read are
 * accepted anyway so callers can pass the whole state at once.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun DashboardScreen(
    state: DriveState,
    hasLocationPermission: Boolean,
    view: TrafficLightsView = TrafficLightsView(),
    motion: MotionState = MotionState(),
    obd: ObdData = ObdData(),
    tripKm: Double = 0.0,
    maxKmh: Int = 0,
    avgKmh: Int = 0,
    ecoScore: Int = 100,
    safetyScore: Int = 100,
    onOpenMenu: () -> Unit = {},
    onIncident: () -> Unit = {},
    wrongWay: Boolean = false,
    tempoVisualWarn: Boolean = true,
    tempoTolerancePct: Int = 5,
    gefahrVisualWarn: Boolean = true,
    motorVisualWarn: Boolean = true,
    driving: Boolean = false,
    obdAvailable: Boolean = false,
    loggingEnabled: Boolean = true,
    onToggleLogging: () -> Unit = {},
    onExportRoute: () -> Unit = {},
    onResetTrip: () -> Unit = {},
    showPresetPicker: Boolean = false,
    onDismissPresetPicker: () -> Unit = {},
    openLookTrigger: Int = 0,
    onPresetApplied: (Boolean) -> Unit = {},
    soundOn: Boolean = true,
    onToggleSound: () -> Unit = {},
    visualOn: Boolean = true,
    onToggleVisual: () -> Unit = {},
    shopPage: @Composable () -> Unit = {},
    servicePage: @Composable () -> Unit = {},
) {
    // Without location permission only the hint is shown and nothing below runs, so no store is
    // read and no tab state is remembered until permission is granted.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        if (!hasLocationPermission) {
            PermissionHint()
            return@Surface
        }
        val context = LocalContext.current
        // The preset id is read from the store once per composition lifetime; afterwards only the
        // two pickers change it, each writing the store first and then this state.
        var presetId by remember { mutableStateOf(PresetStore.activeId(context)) }
        var startupLookVisible by remember { mutableStateOf(true) }
        // Runs on first composition and again whenever the caller bumps openLookTrigger, which
        // reopens the startup look picker after the user has closed it.
        LaunchedEffect(openLookTrigger) { startupLookVisible = true }
        // Snapshot of the stored custom tabs; every add, rename or remove below re-reads the whole
        // list so this copy matches the store.
        var customTabs by remember { mutableStateOf(CustomTabsStore.tabs(context)) }
        // Only the module ids are kept; they become tab ids with a mod_ prefix so they cannot be
        // confused with preset page names or custom tab ids.
        var enabledModules by remember {
            mutableStateOf(ModuleTabsStore.enabled(context).map { it.id })
        }
        var namePickerVisible by remember { mutableStateOf(false) }
        // An unknown or stale stored preset id falls back to the default preset instead of leaving
        // the tab list empty.
        val preset = Presets.byId(presetId) ?: Presets.default
        val pages = preset.pages
        // Tab order is fixed: preset pages, then modules, then custom tabs, then ＋. Because ＋ is
        // always appended the list is never empty, so lastIndex is at least 0 and the coerceIn
        // below cannot fail.
        val tabIds = pages + enabledModules.map { "mod_$it" } +
                customTabs.map { it.id } + listOf("＋")
        // The stored index is not rebuilt when the tab list shrinks; it is clamped on read
        // instead.
        var selectedIndex by remember { mutableStateOf(0) }
        // Clamps the index for this frame, e.g. index 7 with five tabs shows tab 4, and this
        // clamped value is what the tab bar and page switch use.
        val current = selectedIndex.coerceIn(0, tabIds.lastIndex)
        Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
            Column(Modifier.fillMaxSize()) {
                // Seite oben
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .pointerInput(tabIds.size) {
                            // Wischen wechselt die Seite
                            var dragX = 0f
                            // The handler is keyed on tabIds.size so it restarts when the tab
                            // count changes and never clamps against a stale lastIndex; a stored
                            // index past the end counts from the last tab. Only the
                            // horizontal distance of one drag counts: more than 80 px left moves
                            // to the next tab and more than 80 px right to the previous one. dragX
                            // is reset at each start so distances never add up across drags.
                            detectDragGestures(
                                onDragStart = { dragX = 0f },
                                onDragEnd = {
                                    if (dragX < -80) selectedIndex = (selectedIndex + 1).coerceAtMost(tabIds.lastIndex)
                                    else if (dragX > 80) selectedIndex = (selectedIndex.coerceAtMost(tabIds.lastIndex) - 1).coerceAtLeast(0)
                                },
                                onDrag = { _, amt -> dragX += amt.x },
                            )
                        },
                ) {
                    // Page ids are matched as plain strings; an id that matches no branch and no
                    // custom tab leaves the page area empty.
                    val selectedId = tabIds[current]
                    when (selectedId) {
                        "Fahrt" -> FahrtPage(
                            state,
                            obd.rpm?.takeIf { obd.connected },
                            tempoVisualWarn,
                            tempoTolerancePct,
                            presetId,
                            tripKm,
                            maxKmh,
                            avgKmh,
                            ecoScore,
                            safetyScore
                        )
                        "Sport" -> SportPage(motion, state.speedKmh, tripKm, maxKmh, avgKmh, ecoScore, safetyScore, loggingEnabled, onToggleLogging, onExportRoute, onResetTrip)
                        "Strecke" -> StreckePage(state.latDeg, state.lonDeg)
                        "Motor" -> ObdPage(obd, motorVisualWarn)
                        "Motor 2" -> ObdPage2(obd, motorVisualWarn)
                        "Technik" -> TechnikPage(obd)
                        "Service" -> servicePage()
                        "Zubehör" -> shopPage()
                        "＋" -> AddTabPage(
                            { namePickerVisible = true },
                            { enabledModules = ModuleTabsStore.enabled(context).map { it.id } },
                        )
                        "mod_fahrstil" -> FahrstilPage()
                        else -> customTabs.firstOrNull { it.id == selectedId }?.let { tab ->
                            CustomGridPage(
                                tab = tab,
                                data = DashData(
                                    drive = state, obd = obd, motion = motion,
                                    rpm = obd.rpm?.takeIf { obd.connected },
                                    tempoWarn = tempoVisualWarn,
                                    tempoTolerancePct = tempoTolerancePct,
                                    tripKm = tripKm, maxKmh = maxKmh, avgKmh = avgKmh,
                                    ecoScore = ecoScore, safetyScore = safetyScore,
                                ),
                                onRename = { newName ->
                                    CustomTabsStore.rename(context, tab.id, newName)
                                    customTabs = CustomTabsStore.tabs(context)
                                },
                                onDelete = {
                                    CustomTabsStore.remove(context, tab.id)
                                    customTabs = CustomTabsStore.tabs(context)
                                    selectedIndex = 0
                                },
                            )
                        }
                    }
                }
                // === TAB BAR ===
                PageTabs(
                    pages = tabIds,
                    selected = current,
                    motorsEnabled = obdAvailable,
                    menuHidden = driving,
                    bellOn = soundOn,
                    onBellToggle = onToggleSound,
                    eyeOn = visualOn,
                    onEyeToggle = onToggleVisual,
                    onIncident = onIncident,
                    onMenu = onOpenMenu,
                    labelOf = { id ->
                        when {
                            // The ＋ entry is its own label; module tabs use the registry's German
                            // title, custom tabs their stored name, and anything unmatched shows
                            // the raw id.
                            id == "＋" -> "＋"
                            id.startsWith("mod_") -> ModuleRegistry.byId(id.removePrefix("mod_"))?.titleDe ?: id
                            else -> customTabs.firstOrNull { it.id == id }?.name ?: id
                        }
                    },
                    onPageSelected = { selectedIndex = it },
                )
            }
            // Passing null when visual hazard warnings are off makes the banner return early, so
            // the distance is still tracked but nothing is drawn.
            HazardBanner(if (gefahrVisualWarn) state.hazardDistanceM else null, Modifier.align(Alignment.TopCenter))
            // Drawn after the page column inside the same Box, so the wrong-way banner covers the
            // centre of whatever page is open.
            if (wrongWay) WrongWayBanner(Modifier.align(Alignment.Center))
            // Applying a preset stores it, switches the page list, goes back to the first tab,
            // tells the caller whether the preset needs OBD and closes the picker.
            if (showPresetPicker) {
                PresetPicker(
                    current = presetId,
                    onApplied = { p -> PresetStore.apply(context, p); presetId = p.id; selectedIndex = 0; onPresetApplied(p.needsObd); onDismissPresetPicker() },
                    onDismiss = onDismissPresetPicker,
                )
            }
            // The startup picker waits while the preset picker is open; both apply a preset the
            // same way, but this one closes itself through local state instead of a caller
            // callback.
            if (startupLookVisible && !showPresetPicker) {
                StartupLookPicker(
                    selectedId = presetId,
                    onPick = { p -> PresetStore.apply(context, p); presetId = p.id; selectedIndex = 0; onPresetApplied(p.needsObd); startupLookVisible = false },
                    onDismiss = { startupLookVisible = false },
                )
            }
            // Dialog for naming a new custom tab, opened from the ＋ page.
            if (namePickerVisible) {
                NameDialog(
                    title = "Neuer Tab",
                    initial = "",
                    onConfirm = { name ->
                        CustomTabsStore.add(context, name)
                        customTabs = CustomTabsStore.tabs(context)
                        selectedIndex = pages.size + enabledModules.size + customTabs.size - 1
                        namePickerVisible = false
                    },
                    onDismiss = { namePickerVisible = false },
                )
            }
        }
    }
}

/**
 * Main driving page: a tile grid whose layout is loaded per preset and orientation, edited in
 * place and saved on each change.
 */
@Composable
private fun FahrtPage(
    drive: DriveState,
    rpm: Int?,
    tempoWarn: Boolean,
    tempoTolerancePct: Int,
    layoutKey: String?,
    tripKm: Double,
    maxKmh: Int,
    avgKmh: Int,
    ecoScore: Int = 100,
    safetyScore: Int = 100,
) {
    // Context and orientation decide which stored layout is loaded and saved; portrait and
    // landscape keep separate layouts.
    val ctx = LocalContext.current
    val orientation = LocalConfiguration.current.orientation
    val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    // Only drive-related values go into the bundle here; OBD and motion fields keep whatever
    // defaults DashData has.
    val d = DashData(
        drive = drive, rpm = rpm,
        tempoWarn = tempoWarn, tempoTolerancePct = tempoTolerancePct,
        tripKm = tripKm, maxKmh = maxKmh, avgKmh = avgKmh,
        ecoScore = ecoScore, safetyScore = safetyScore,
    )
    // Layout wird pro Orientierung gespeichert (Portrait: 2 Spalten, Landscape: 4 Spalten).
    var layout by remember(layoutKey, landscape) {
        // If the store has no layout for this page and orientation, the registry default is used
        // until the user edits and saves one.
        mutableStateOf(LayoutStore.load(ctx, "fahrt", landscape)
            ?: WidgetRegistry.defaultFahrtLayout())
    }
    // Edit mode is local and not keyed, so it stays on when only the preset or orientation
    // changes.
    var edit by remember { mutableStateOf(false) }

    // Übernimmt das neue Layout und speichert es sofort.
    fun update(list: List<PlacedTile>) {
        // State is set before saving so the grid redraws even if the store write is slow.
        layout = list
        LayoutStore.save(ctx, "fahrt", landscape, list)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
               horizontalAlignment = Alignment.Start) {
            // Takes the remaining height above the reset link; columns follow the layout variant,
            // 4 in landscape and 2 in portrait.
            DashGrid(
                tiles = layout,
                data = d,
                columns = if (landscape) 4 else 2,
                editing = edit,
                onTilesChange = { list -> update(list) },
                modifier = Modifier.weight(1f),
            )
            // The reset link exists only in edit mode, so a stray tap while driving cannot wipe a
            // custom layout.
            if (edit) {
                Text(
                    text = "↺ Standard wiederherstellen",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable {
                            // Resetting goes through update, so the default layout is also written
                            // to the store for this orientation and replaces the saved one.
                            update(WidgetRegistry.defaultFahrtLayout())
                        }
                        .padding(8.dp),
                )
            }
        }
        // Placed after the column inside the Box so the edit switch floats over the grid's
        // top-right corner instead of taking a row.
        EditToggle(
            editing = edit,
            onToggle = { edit = !edit },
            modifier = Modifier.align(Alignment.TopEnd),
        )
    }
}

// Sport page: g-force meter, stopwatch, route and score tiles, plus a line of personal records.
@Composable
private fun SportPage(
    motion: MotionState,
    speedKmh: Int,
    tripKm: Double,
    maxKmh: Int,
    avgKmh: Int,
    ecoScore: Int,
    safetyScore: Int,
    logging: Boolean,
    onToggleLogging: () -> Unit,
    onExport: () -> Unit,
    onResetTrip: () -> Unit,
) {
    // Rows share height by weight: 2.2 for the g-force meter, 1.4 for the three small tiles and
    // 0.35 for the records line, roughly 56 %, 35 % and 9 %.
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxSize().padding(8.dp),
    ) {
        // The meter reads the whole motion state, so any motion update recomposes this tile.
        Tile(Modifier.weight(2.2f).fillMaxWidth()) { GForceMeter(motion) }
        Row(Modifier.weight(1.4f).fillMaxWidth()) {
            // Each of the three tiles takes an equal third of the row width.
            Tile(Modifier.weight(1f).fillMaxHeight()) { StopwatchTile(speedKmh) }
            Tile(Modifier.weight(1f).fillMaxHeight()) {
                // The route tile carries the logging switch plus export and trip-reset actions,
                // all handed straight through from the caller.
                RouteTile(tripKm, maxKmh, avgKmh, logging, onToggleLogging, onExport, onResetTrip)
            }
            Tile(Modifier.weight(1f).fillMaxHeight()) { ScoreTile(ecoScore, safetyScore) }
        }
        // Personal records line
        val b100 = RecordsStore.best0100Ms(ctx)
        // Records are read from the store on every recomposition; a value of 0 or less means no
        // record yet and that part is left out.
        val bQ = RecordsStore.bestQuarterMs(ctx)
        val bTop = RecordsStore.topKmh(ctx)
        val recParts = mutableListOf<String>()
        // Milliseconds are shown as seconds with one decimal, e.g. 6840 ms gives 6.8 s; format
        // uses the device's default locale, so the separator may be a comma.
        if (b100 > 0) recParts += "0–100 %.1fs".format(b100 / 1000.0)
        if (bQ > 0) recParts += "¼mi %.1fs".format(bQ / 1000.0)
        // Top speed is shown as a whole number without a unit.
        if (bTop > 0) recParts += "Vmax $bTop"
        Box(Modifier.weight(0.35f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // With no record at all the line asks the user to start driving; otherwise the present
            // parts are joined with dots.
            val recLine = if (recParts.isEmpty()) "🏆 Rekorde: noch keine — losfahren!"
            else "🏆 " + recParts.joinToString(" · ")
            Text(
                recLine,
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
                maxLines = 1,
            )
        }
    }
}

/** Diagnose: Fehlerspeicher, Schnell-Diagnose, Freeze-Frame, AU-Bereitschaft
 *  und Speichern des Fehlerstands — alles über denselben ELM327-Adapter. */
@Composable
private fun TechnikPage(data: ObdData) {
    // dtc is the shared OBD command state; it reports reading, error, hasRead and the three code
    // lists with an optional freeze frame, and every button here only sends requests to it.
    val ctx = LocalContext.current
    val dtc by ObdCommands.state.collectAsState()
    // confirmClear drives the two-step clear dialog; savedMsg holds the result text of the last
    // save until the next read or until the page leaves composition.
    var confirmClear by remember { mutableStateOf(false) }
    var savedMsg by remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🔧 Technik", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The maintenance guides need no connection, so they come before the connection check and
        // use the maker read from the VIN when one is known.
        CarFunctionsSection(data.vinMaker)
        Spacer(Modifier.height(16.dp))

        // Everything below needs a live adapter; without one the page shows only the title, the
        // guides and this hint.
        if (!data.connected) {
            Text(
                "Für Fehlerspeicher & Live-Diagnose einen OBD-Adapter (ELM327) verbinden.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 14.sp,
            )
        } else {
            // Schnell-Diagnose aus den Live-Werten.
            val findings = DiagnosticHealth.check(data)
            // Quick diagnosis checks only the current live values, so it can change on every data
            // update.
            Text(
                "🩺 Schnell-Diagnose",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(4.dp))
            // An empty findings list is the only case shown as a single green line; otherwise each
            // finding gets a bullet in its level's colour.
            if (findings.isEmpty()) {
                Text("✅ keine Auffälligkeiten", color = OK_GREEN, fontSize = 14.sp)
            } else {
                // Each level maps to one colour, so a new level in DiagnosticHealth would force a
                // new branch here.
                findings.forEach { f ->
                    val color = when (f.level) {
                        DiagnosticHealth.Level.CRIT -> INCIDENT_RED
                        DiagnosticHealth.Level.WARN -> HAZARD_AMBER
                        DiagnosticHealth.Level.OK -> OK_GREEN
                    }
                    Text("• ${f.text}", color = color, fontSize = 13.sp)
                }
            }
            // Fahrzeug aus der VIN: VAG-Modell (sonst Hersteller und Typcode) und Baujahr.
            data.vin?.let { v ->
                Spacer(Modifier.height(8.dp))
                // Computed once per VIN. A decoded model is shown alone, e.g. model plus Bj. year;
                // without a model the maker (or ? when none) is shown with Typ and the type code
                // when that exists. The current year is handed to the year decoder as a reference.
                val parts = remember(v) {
                    val nowYear = Calendar.getInstance().get(Calendar.YEAR)
                    val model = ObdVin.decodeVagModel(v)
                    val type = ObdVin.vagTypeCode(v)
                    val year = ObdVin.decodeModelYear(v, nowYear)
                    listOfNotNull(
                        model ?: data.vinMaker ?: "?",
                        if (model == null && type != null) "Typ $type" else null,
                        year?.let { "Bj. $it" },
                    ).joinToString(" · ")
                }
                // Decoded vehicle summary on one line, with the raw VIN underneath in smaller
                // text.
                Text(
                    "Fahrzeug: $parts",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text("VIN $v", color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
            }
            // Wie viele Live-Werte (PIDs) das Fahrzeug unterstützt.
            data.supportedPidCount?.let { n ->
                Spacer(Modifier.height(8.dp))
                // Shown only when the adapter has reported how many PIDs the car supports.
                Text(
                    "Fahrzeug-Fähigkeiten: $n Live-Werte unterstützt",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 13.sp,
                )
            }
            // Öl-/Außentemperatur, soweit geliefert.
            val temps = listOfNotNull(
                data.oilTempC?.let { "Öl ${it}°C" },
                data.ambientC?.let { "Außen ${it}°C" },
            )
            // Oil and ambient temperature appear only for the values the car delivers; with
            // neither the line is skipped.
            if (temps.isNotEmpty()) {
                Text(temps.joinToString(" · "), color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
            }

            // AU-Bereitschaft (Readiness-Monitore).
            data.readiness?.let { r ->
                Spacer(Modifier.height(12.dp))
                // Verdict picks text and colour together as a pair; READY quotes the supported
                // count and NOT_READY the open count.
                val (txt, col) = when (r.verdict) {
                    Readiness.Verdict.READY -> "✅ Bereit für AU (alle ${r.supportedCount} Monitore bereit)" to OK_GREEN
                    Readiness.Verdict.ALMOST -> "🟡 Fast bereit — 1 Monitor offen" to HAZARD_AMBER
                    Readiness.Verdict.NOT_READY -> "🔴 Nicht AU-bereit — ${r.notReadyCount} Monitore offen" to INCIDENT_RED
                }
                // Readiness heading and verdict appear only when readiness data exists.
                Text("🧪 AU-Bereitschaft", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(2.dp))
                Text(txt, color = col, fontSize = 14.sp)
                // The list of open monitors and the driving tip appear only when at least one
                // monitor is not ready.
                if (r.notReadyCount > 0) {
                    Text(
                        "Noch nicht bereit: ${r.notReady.joinToString(", ") { it.name }}",
                        color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp,
                    )
                    Text(
                        "Tipp: einige Tage normal fahren (Stadt + Landstraße + Autobahn), dann werden die Monitore bereit.",
                        color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp,
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            // A new read clears any pending delete confirmation and the last save message so old
            // results are not mixed with the new read; the button is disabled while a read runs.
            Button(
                onClick = { confirmClear = false; savedMsg = null; ObdCommands.requestRead() },
                enabled = !dtc.reading,
            ) { Text(if (dtc.reading) "Lese Fehlerspeicher …" else "Fehlerspeicher auslesen") }

            // An error hides the code list entirely, even if an earlier read had succeeded.
            if (dtc.error) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "⚠ Lesen/Löschen fehlgeschlagen — Verbindung weg? Erneut versuchen.",
                    color = INCIDENT_RED,
                    fontSize = 14.sp,
                )
            } else if (dtc.hasRead && !dtc.reading) {
                // All three groups are concatenated in order stored, pending, permanent; a code
                // listed in more than one group appears once per group here.
                val allCodes = dtc.dtcs + dtc.pending + dtc.permanent
                Spacer(Modifier.height(14.dp))
                // After a finished read with no codes in any group, a single green line replaces
                // the lists and all actions.
                if (allCodes.isEmpty()) {
                    Text("✅ Keine Fehlercodes", color = OK_GREEN, fontSize = 16.sp)
                } else {
                    // The freeze frame is printed right after the stored codes because it belongs
                    // to the moment a stored code was set.
                    DtcGroup("Gespeichert", dtc.dtcs, ctx)
                    dtc.freeze?.let { fz ->
                        Text("Im Fehlermoment: $fz", color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp)
                        Spacer(Modifier.height(6.dp))
                    }
                    // DtcGroup skips empty groups itself, so a group without codes adds nothing.
                    DtcGroup("Vorläufig", dtc.pending, ctx)
                    DtcGroup("Permanent", dtc.permanent, ctx)
                    // Abgleich gegen den zuletzt gespeicherten Stand.
                    val lastSaved = remember(allCodes) {
                        // Reads the whole history file once per distinct code list; a missing or
                        // unreadable file yields no comparison instead of an error.
                        runCatching { File(ctx.getExternalFilesDir(null), "dtc_history.csv").readText() }
                            .getOrNull()?.let { DtcCompare.lastSaved(it) } ?: emptyList()
                    }
                    // The comparison is shown only when a saved state exists; unchanged means no
                    // code was added or removed.
                    if (lastSaved.isNotEmpty()) {
                        val d = DtcCompare.diff(allCodes, lastSaved)
                        Spacer(Modifier.height(8.dp))
                        Text("Abgleich mit gespeichertem Stand:", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        if (d.unchanged) Text("unverändert", color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp)
                        else {
                            // Added codes are shown in red and removed ones in green, each line
                            // only when it has entries.
                            if (d.added.isNotEmpty()) Text("Neu: ${d.added.joinToString(", ")}", color = INCIDENT_RED, fontSize = 13.sp)
                            if (d.removed.isNotEmpty()) Text("Behoben/weg: ${d.removed.joinToString(", ")}", color = OK_GREEN, fontSize = 13.sp)
                        }
                    }
                    // Counts codes the adapter can reset, used in the confirmation text, e.g. 2 of
                    // 5 means three codes stay.
                    val clearable = allCodes.count { ObdDtc.clearable(it) }
                    Spacer(Modifier.height(8.dp))
                    // Save and clear sit side by side; the clear button disappears while the
                    // confirmation is open.
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Saving appends the current codes to the history file and shows the
                        // returned message below.
                        Button(onClick = { savedMsg = saveDtc(ctx, allCodes) }) { Text("Auf Stick speichern") }
                        if (!confirmClear) {
                            OutlinedButton(onClick = { confirmClear = true }) { Text("Fehler löschen") }
                        }
                    }
                    // Second step of clearing: the warning with the clearable count appears first,
                    // and only Ja, löschen sends the request.
                    if (confirmClear) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Löschen sendet Mode 04 — zurücksetzbar sind nur Motor-Codes (P): " +
                                "$clearable von ${allCodes.size}. Codes mit 🔒 (Fahrwerk/Karosserie/Netzwerk) " +
                                "brauchen ein markenspezifisches Werkstatt-Tool.",
                            color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            // The confirmation closes right after the request; the result arrives
                            // through the shared state as a new read or an error.
                            Button(onClick = { ObdCommands.requestClear(); confirmClear = false }) { Text("Ja, löschen") }
                            OutlinedButton(onClick = { confirmClear = false }) { Text("Abbrechen") }
                        }
                    }
                    // Shows the result text of the last save, success or failure.
                    savedMsg?.let { msg ->
                        Spacer(Modifier.height(8.dp))
                        Text(msg, color = OK_GREEN, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * Anleitungen für Fahrzeugfunktionen und Wartung je Marke (siehe [CarProcedures]).
 * Es wird nichts automatisch geschrieben oder angeklickt — nur die Schritte werden angezeigt.
 */
@Composable
private fun CarFunctionsSection(obdCarMaker: String?) {
    // The whole section starts collapsed on each new composition.
    var open by remember { mutableStateOf(false) }
    // Erkannte Marke zuerst vorauswählen, aber immer den ganzen Katalog wählbar lassen.
    val byMaker = remember(obdCarMaker) { CarProcedures.forMaker(obdCarMaker) }
    // Order is detected brand, then the universal guides, then every other brand with the detected
    // one filtered out so it is not listed twice.
    val orderedBrands = remember(byMaker) {
        buildList {
            byMaker?.let { add(it) }
            add(CarProcedures.universal)
            CarProcedures.brands.filter { it.key != byMaker?.key }.forEach { add(it) }
        }
    }
    // Keyed on the detected brand, so a newly detected maker resets the selection to the first
    // entry.
    var brand by remember(byMaker) { mutableStateOf(orderedBrands.first()) }
    // Holds at most one open procedure title, so opening one closes the others; matching is by
    // title text.
    var expandedTitle by remember { mutableStateOf<String?>(null) }

    // Sektion standardmäßig eingeklappt.
    Text(
        (if (open) "▾" else "▸") + " 🔧 Funktionen & Wartung (anleitbar)",
        modifier = Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 6.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp
    )
    // Returning early keeps the brand bar and guides out of composition while collapsed.
    if (!open) return

    // The detected maker is shown only when the VIN gave one.
    obdCarMaker?.let {
        Text("Erkannt: $it", color = OK_GREEN, fontSize = 12.sp)
        Spacer(Modifier.height(4.dp))
    }

    // Wählbare Markenleiste (scrollbar).
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each brand is a chip; picking one also collapses any open procedure, since titles differ
        // between brands.
        orderedBrands.forEach { b ->
            val active = b.key == brand.key
            // The active chip is marked by colour and weight; brands are compared by key, not by
            // label.
            Text(
                b.label,
                modifier = Modifier
                    .background(
                        if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                        RoundedCornerShape(10.dp)
                    )
                    .clickable { brand = b; expandedTitle = null }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = if (active) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                fontSize = 13.sp
            )
        }
    }
    Spacer(Modifier.height(8.dp))

    // Every procedure of the selected brand is a tappable card; tapping an open card closes it.
    brand.procedures.forEach { proc ->
        val isOpen = expandedTitle == proc.title
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
                .clickable { expandedTitle = if (isOpen) null else proc.title }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The arrow reflects the open state of this card.
            Text(
                (if (isOpen) "▾ " else "▸ ") + proc.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp
            )
            // Steps are numbered from 1 and the optional note follows in smaller text.
            if (isOpen) {
                Spacer(Modifier.height(6.dp))
                proc.steps.forEachIndexed { i, step ->
                    Text("${i + 1}. $step", color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
                    Spacer(Modifier.height(3.dp))
                }
                // An empty note adds nothing.
                if (proc.note.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text(proc.note, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
    }

    // Closing note, shown whenever the section is open.
    Text(
        "Nur zurücksetzen, wenn die Wartung wirklich erledigt ist. Schritte können je Modell/Baujahr " +
            "abweichen, bei neueren Modellen oft nur über das Bordmenü — kein OBD-Schreibzugriff nötig.",
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 11.sp
    )
}

/**
 * Eine gelesene Codegruppe: Überschrift mit Anzahl, je Code eine Zeile
 * mit Beschreibung darunter, danach etwas Abstand.
 */
@Composable
private fun DtcGroup(title: String, codes: List<String>, context: Context) {
    // An empty group draws nothing, not even a heading.
    if (codes.isEmpty()) return

    // Heading shows the group name and code count, e.g. Vorläufig (2).
    Text(
        text = "$title (${codes.size}):",
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold
    )
    Spacer(modifier = Modifier.height(4.dp))

    for (c in codes) {
        // Das Schloss-Symbol markiert nicht löschbare Codes.
        val locked = if (ObdDtc.clearable(c)) "" else "  🔒"
        // Every code is shown large in red whether or not it can be cleared.
        Text(
            text = "$c$locked",
            color = INCIDENT_RED,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        // Beschreibung aus dem DTC-Lexikon, sonst aus der Kurzliste.
        val m = DtcLexicon.describe(context, c) ?: ObdDtc.describe(c)
        Text(
            text = m,
            color = MaterialTheme.colorScheme.secondary,
            fontSize = 12.sp
        )
        // Gap after each code, then a little more after the group.
        Spacer(modifier = Modifier.height(6.dp))
    }
    Spacer(modifier = Modifier.height(4.dp))
}

/** Hängt die gelesenen Codes als CSV-Zeile an dtc_history.csv an. */
private fun saveDtc(ctx: Context, codes: List<String>): String {
    // Each save appends one line of the form <millis>;P0301,P0420 and never overwrites earlier
    // lines, which is what the comparison on the diagnosis page reads back.
    return try {
        val f = File(ctx.getExternalFilesDir(null), "dtc_history.csv")
        val ts = System.currentTimeMillis()
        // Codes are joined with commas and the timestamp is split off by a semicolon; an empty
        // list would give a line with nothing after the semicolon.
        f.appendText("$ts;${codes.joinToString(",")}\n")
        "✓ Gespeichert (${codes.size}) in dtc_history.csv"
    } catch (_: Exception) {
        "Speichern fehlgeschlagen"
    }
}

/** Gefahrenstellen-Banner, sichtbar bis 500 m; ab 250 m in der Fehlerfarbe. */
@Composable
private fun HazardBanner(distanceM: Int?, modifier: Modifier = Modifier) {
    // No distance means no banner. Example: 600 m is hidden, 400 m shows amber, 250 m or less,
    // e.g. 200 m, shows the theme's error colour.
    distanceM ?: return
    if (distanceM > 500) return
    val bg = if (distanceM <= 250) MaterialTheme.colorScheme.error else HAZARD_AMBER
    Box(
        modifier = modifier
            .padding(8.dp)
            .background(bg, RoundedCornerShape(12.dp))
            .padding(horizontal = 24.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The distance is printed as whole metres with a fixed white text colour on both
        // backgrounds.
        Text(
            text = "⚠  Gefahrenstelle  ${distanceM} m",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Fixed-colour banner with a fixed text, drawn centred by the caller whenever the wrong-way flag
 * is set.
 */
@Composable
private fun WrongWayBanner(modifier: Modifier = Modifier) {
    // Inner padding comes after the background so the text has room inside the red box, while the
    // outer padding keeps it off the screen edge.
    Box(
        modifier = modifier
            .padding(16.dp)
            .background(Color(0xFFD32F2F), RoundedCornerShape(16.dp))
            .padding(horizontal = 28.dp, vertical = 16.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = "⚠  FALSCHE RICHTUNG",
                color = Color.White,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Fahren Sie evtl. gegen die Einbahnstraße?",
                color = Color.White,
                fontSize = 18.sp
            )
        }
    }
}

// ───────────────────────── Seiten-Leiste ─────────────────────────

@Composable
private fun PageTabs(
    pages: List<String>,
    selected: Int,
    motorsEnabled: Boolean,
    menuHidden: Boolean,
    bellOn: Boolean,
    onBellToggle: () -> Unit,
    eyeOn: Boolean,
    onEyeToggle: () -> Unit,
    onIncident: () -> Unit,
    onMenu: () -> Unit,
    labelOf: (String) -> String = { it },
    onPageSelected: (Int) -> Unit,
) {
    // Example with 5 tabs and the first selected: visible is 4, 0, 1, so the window wraps and the
    // first tab's neighbours include the last one.
    val size = pages.size
    // Bis zu drei Seiten werden komplett angezeigt; bei mehr ein Fenster aus
    // drei Seiten um die aktuelle Seite.
    val visible = if (size <= 3) (0 until size).toList()
    else listOf((selected - 1 + size) % size, selected, (selected + 1) % size)

    // Three zones share one Box: incident button left, page selector centred, toggles and menu
    // right.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.background)
            .padding(vertical = 6.dp),
    ) {
        // Vorfall-Button linksbündig — immer verfügbar (rotes Pill).
        Text(
            "\u26D1 Vorfall",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 8.dp)
                .background(INCIDENT_RED, RoundedCornerShape(10.dp))
                .clickable { onIncident() }
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )

        // Seiten-Leiste mittig zentriert.
        Row(
            modifier = Modifier.align(Alignment.Center),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // Arrows wrap around at both ends, unlike swiping, which stops at the first and last
            // tab.
            Arrow("\u2039", enabled = true) { pageTabsPrev(onPageSelected, selected, size) }
            visible.forEach { i ->
                val page = pages[i]
                // Slots are compared by position, so two tabs with the same id are still told
                // apart.
                val isSelected = i == selected
                // Motor tabs are only dimmed without OBD; they stay selectable.
                val inactive = (page == "Motor" || page == "Motor 2") && !motorsEnabled
                val base = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary
                // Dimming lowers alpha to 0.4 on the normal or selected colour, so a selected
                // inactive tab is still recognisable.
                val slotColor = if (inactive) base.copy(alpha = 0.4f) else base
                Text(
                    text = (if (isSelected) "\u25CF " else "\u25CB ") + labelOf(page),
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .widthIn(max = 120.dp)
                        .clickable { pageTabsSelect(onPageSelected, i) },
                    color = slotColor,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    // Slot-Breite auf 120 dp begrenzt, einzeilig mit Auslassung.
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Forward arrow; selected is the clamped index from the caller.
            Arrow("\u203A", enabled = true) { pageTabsNext(onPageSelected, selected, size) }
        }

        // Taskbar-Schalter + Menü rechtsbündig.
        Row(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Bell and eye toggles only report taps; their on state comes from the caller.
            TaskbarToggle(
                if (bellOn) "\uD83D\uDD14"
                else "\uD83D\uDD15",
                on = bellOn,
                onClick = onBellToggle,
            )
            // The icon switches with the state as well as the colour.
            TaskbarToggle(
                if (eyeOn) "\uD83D\uDC41"
                else "\uD83D\uDEAB",
                on = eyeOn,
                onClick = onEyeToggle,
            )
            // Menü-Einstieg; entfällt, solange das Menü ausgeblendet ist.
            if (!menuHidden) {
                // The menu entry is left out entirely while hidden, not merely disabled.
                Text(
                    text = "\u2699 Menü",
                    modifier = Modifier.clickable { onMenu() }.padding(horizontal = 6.dp),
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

// Page switching wraps around at both ends.
internal fun pageTabsPrev(select: (Int) -> Unit, current: Int, pageCount: Int) =
    select((current - 1 + pageCount) % pageCount)

/**
 * Direct selection passes the tab's position unchanged.
 */
internal fun pageTabsSelect(select: (Int) -> Unit, p: Int) = select(p)

/**
 * pageCount must be positive, since a zero modulo throws ArithmeticException. Example with 5 tabs:
 * next from 4 gives 0, and prev from 0 gives (0 − 1 + 5) % 5 = 4.
 */
internal fun pageTabsNext(select: (Int) -> Unit, current: Int, pageCount: Int) =
    select((current + 1) % pageCount)

/**
 * Off state is drawn in the secondary colour at 55 % opacity; on state uses the primary colour.
 */
@Composable
private fun TaskbarToggle(label: String, on: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(horizontal = 7.dp, vertical = 4.dp),
        color = if (on) MaterialTheme.colorScheme.primary
        else MaterialTheme.colorScheme.secondary.copy(alpha = 0.55f),
        fontSize = 18.sp,
    )
}

/**
 * A disabled arrow is faded to 25 % and ignores taps; the tab bar always passes enabled = true.
 */
@Composable
private fun Arrow(text: String, enabled: Boolean, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .clickable(enabled = enabled, onClick = onClick),
        color = MaterialTheme.colorScheme.primary.copy(
            alpha = if (enabled) 1f else 0.25f,
        ),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Padding is applied before the background, so neighbouring tiles are separated by a visible gap.
 */
@Composable
private fun Tile(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(
        modifier = modifier
            .padding(4.dp)
            .background(MaterialTheme.colorScheme.surface, shape = MaterialTheme.shapes.large),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Shown instead of the whole dashboard until location permission is granted.
 */
@Composable
private fun PermissionHint() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "Standort-Berechtigung erforderlich\nfür Tacho & Navigation",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 24.sp,
        )
    }
}

/**
 * Track page: reference comparison, recording, saved tracks and the park position; lat and lon are
 * null while there is no fix.
 */
@Composable
private fun StreckePage(lat: Double?, lon: Double?) {
    // Both flows are shared, so recording or comparison state survives leaving and returning to
    // this page.
    val ctx = LocalContext.current
    val rec by TrackRecorder.state
        .collectAsState()
    val cmp by TrackComparison.state.collectAsState()
    // The name field is only visible before recording, but its text is kept during recording and
    // passed on save.
    var name by remember { mutableStateOf("") }
    var refresh by remember { mutableStateOf(0) }
    // Falls back to internal storage when external storage is unavailable; recording lists and
    // saves use this same folder.
    val dir = ctx.getExternalFilesDir(null) ?: ctx.filesDir
    // The list is reread when recording starts or stops and when refresh is bumped after a save.
    val tracks = remember(refresh, rec.recording) { TrackRecorder.savedTracks(dir) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "🏁 Strecke",
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))

        // ---- Streckenvergleich (Referenz-Live-Delta) ----
        if (cmp.active) {
            Text(
                "🎯 Aktiv: ${cmp.name}",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Before the start point is reached only the hint is shown; with a start but no stored
            // reference times only the progress is shown.
            if (!cmp.running) {
                Text(
                    "Zum Start fahren — Messung beginnt automatisch.",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 13.sp
                )
            } else if (cmp.hasTimes) {
                // Milliseconds to seconds: 2300 ms shows +2.3 s in red (behind), −1500 ms shows
                // -1.5 s in green; the plus is added by hand because the format adds only the
                // minus sign.
                val d = cmp.deltaMs / 1000.0
                // Zero counts as not behind and is shown green as +0.0 s.
                Text(
                    (if (d >= 0) "+%.1f s" else "%.1f s").format(d),
                    color = if (d <= 0) OK_GREEN else INCIDENT_RED,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "${cmp.progressPct}% der Strecke",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 13.sp
                )
            } else {
                Text(
                    "${cmp.progressPct}% der Strecke (keine Zeit gespeichert)",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp
                )
            }
            // Spritverbrauch gegen die Referenz (nur während laufender Messung)
            if (cmp.running && cmp.hasFuel) {
                // Same sign rule for fuel: 0.12 L more shows +0.12 L in red, less fuel shows
                // green.
                val dl = cmp.deltaLiters
                Text(
                    (if (dl >= 0) "+%.2f L" else "%.2f L").format(dl) + " Sprit ggü. Referenz",
                    color = if (dl <= 0) OK_GREEN else INCIDENT_RED,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(10.dp))
            // Stopping ends the comparison in the shared state, which hides this whole block.
            OutlinedButton(onClick = { TrackComparison.stop() }) {
                Text("Vergleich beenden")
            }
            Spacer(Modifier.height(16.dp))
        }

        // Recording and the start controls exclude each other; which one is shown follows only the
        // recorder state.
        if (rec.recording) {
            // ---- Live-Aufnahme ----
            Text(
                "● Aufnahme läuft",
                color = INCIDENT_RED,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            // Example: 12340 m and 754 s give 12.34 km · 12:34 min; seconds are padded to two
            // digits.
            Text(
                "%.2f km · %d:%02d min".format(
                    rec.meters / 1000.0,
                    rec.seconds / 60,
                    rec.seconds % 60
                ),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp
            )
            // Average is rounded to whole km/h by the format; max is already whole.
            Text(
                "Ø %.0f · max %d km/h".format(rec.avgKmh, rec.maxKmh),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 14.sp
            )
            // Verbrauch: mit Durchschnitt, falls verfügbar, sonst nur die Liter.
            val l100 = rec.avgL100
            // Without an average per 100 km, e.g. before enough distance, only the litres used are
            // shown.
            Text(
                if (l100 != null) "Verbrauch Ø %.1f L/100km · %.2f L".format(l100, rec.liters)
                else "%.2f L verbraucht".format(rec.liters),
                color = OK_GREEN,
                fontSize = 14.sp
            )
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Saving passes the typed name, possibly empty, then clears the field and bumps
                // refresh so the new track appears in the list.
                Button(onClick = {
                        TrackRecorder.stopAndSave(dir, name)
                        name = ""; refresh++
                    }) { Text("Aufzeichnung speichern") }
                // Discarding does not bump refresh; the list still refreshes because the recording
                // flag changes.
                OutlinedButton(onClick = { TrackRecorder.cancel() }) { Text("Verwerfen") }
            }
        } else {
            // ---- Aufnahme starten ----
            OutlinedTextField(
                value = name, onValueChange = { name = it },
                label = { Text("Streckenname (optional)") }, singleLine = true
            )
            Spacer(Modifier.height(10.dp))
            // Starting does not take the name; it is read later when the recording is saved.
            Button(onClick = { TrackRecorder.start() }) { Text("Aufnahme starten") }
        }

        Spacer(Modifier.height(16.dp))
        // ---- Gespeicherte Strecken → als Referenz laden ----
        if (tracks.isNotEmpty()) {
            Text(
                "Gespeicherte Strecken (tippen = dagegen fahren):",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(4.dp))
            // Tapping a track loads it as the reference, which shows the comparison block above.
            for ((f, nm) in tracks) {
                Text(
                    "▸ $nm",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { TrackComparison.load(f) }
                        .padding(vertical = 6.dp)
                )
            }
        }

        Spacer(Modifier.height(20.dp))
        // ---- Parkplatz: wo steht das Auto? ----
        Text(
            "🅿 Parkposition",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.height(4.dp))
        // Counter whose bump after saving or clearing reruns the park lookup.
        var park by remember { mutableStateOf(0) } // nur um nach Speichern/Löschen neu zu lesen
        // Lookup reruns on every position change too, so the distance to the car follows the
        // driver.
        val info = remember(park, lat, lon) { ParkStore.infoTo(ctx, lat, lon) }
        // With park info the user can overwrite or remove the spot; without it the only action is
        // saving the current position.
        if (info != null) {
            Text(
                "Zum Auto: $info", color = MaterialTheme.colorScheme.onBackground,
                fontSize = 16.sp, fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Enabled as soon as latitude exists; the click still checks both values and does
                // nothing if longitude is missing.
                Button(
                    onClick = {
                        if (lat != null && lon != null) { ParkStore.save(ctx, lat, lon, System.currentTimeMillis()); park++ }
                    },
                    enabled = lat != null
                ) { Text("Neuen Parkplatz merken") }
                // Clearing bumps the counter so the lookup is rerun right away.
                OutlinedButton(onClick = { ParkStore.clear(ctx); park++ }) { Text("Entfernen") }
            }
        } else {
            // The label shows a GPS wait while there is no latitude yet.
            Button(
                onClick = {
                    if (lat != null && lon != null) { ParkStore.save(ctx, lat, lon, System.currentTimeMillis()); park++ }
                },
                enabled = lat != null
            ) { Text(if (lat != null) "Parkplatz hier merken" else "Warte auf GPS …") }
        }
    }
}
