package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import de.obvevan.driverhud.coreui.Fahrwise
import de.obvevan.driverhud.coreui.TrafficLightsView
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.MotionState
import de.obvevan.driverhud.location.ObdData

private val OK_GREEN = Fahrwise.OkGreen
private val HAZARD_AMBER = Fahrwise.WarnAmber
private val INCIDENT_RED = Fahrwise.WarnRed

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
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Without location permission only the hint is shown and none of the state below is
        // created.
        if (!hasLocationPermission) {
            PermissionHint()
            return@Surface
        }
        val context = LocalContext.current
        var presetId by remember { mutableStateOf(PresetStore.activeId(context)) }
        var startupLookVisible by remember { mutableStateOf(true) }
        // This runs on first composition and again each time openLookTrigger changes, so raising
        // the trigger reopens the startup picker.
        LaunchedEffect(openLookTrigger) { startupLookVisible = true }
        var customTabs by remember { mutableStateOf(CustomTabsStore.tabs(context)) }
        // Module and custom tab lists are read once and reloaded from their stores only after an
        // edit made on this screen.
        var enabledModules by remember {
            mutableStateOf(ModuleTabsStore.enabled(context).map { it.id })
        }
        var namePickerVisible by remember { mutableStateOf(false) }
        // An unknown stored preset id falls back to the default preset.
        val preset = Presets.byId(presetId) ?: Presets.default
        // Tab order is preset pages, then enabled modules as "mod_<id>", then custom tabs, then
        // "＋" last. The prefix keeps module ids apart from page names and custom tab ids.
        val pages = preset.pages
        val tabIds = pages + enabledModules.map { "mod_$it" } +
                customTabs.map { it.id } + listOf("＋")
        var selectedIndex by remember { mutableStateOf(0) }
        // selectedIndex is clamped rather than trusted because the tab list can shrink under it,
        // for example after a preset switch or a module being disabled. tabIds always ends with
        // "＋", so lastIndex is never below 0 and coerceIn cannot fail.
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
                            // count changes and never clamps against a stale lastIndex. Only the
                            // horizontal distance of one drag counts: more than 80 px left moves
                            // to the next tab and more than 80 px right to the previous one. dragX
                            // is reset at each start so distances never add up across drags.
                            detectDragGestures(
                                onDragStart = { dragX = 0f },
                                onDragEnd = {
                                    if (dragX < -80) selectedIndex = (selectedIndex + 1).coerceAtMost(tabIds.lastIndex)
                                    else if (dragX > 80) selectedIndex = (selectedIndex - 1).coerceAtLeast(0)
                                },
                                onDrag = { _, amt -> dragX += amt.x },
                            )
                        },
                ) {
                    val selectedId = tabIds[current]
                    // RPM is passed only while OBD reports connected, otherwise null. An id that
                    // matches no custom tab renders an empty page.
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
                                    state = state, obd = obd, motion = motion,
                                    rpm = obd.rpm?.takeIf { obd.connected },
                                    tempoWarn = tempoVisualWarn,
                                    tempoTolerance = tempoTolerancePct,
                                    tripKm = tripKm, maxKmh = maxKmh, avgKmh = avgKmh,
                                    ecoScore = ecoScore, safetyScore = safetyScore,
                                ),
                                onRename = { newName ->
                                    CustomTabsStore.rename(context, tab.id, newName)
                                    customTabs = CustomTabsStore.tabs(context)
                                },
                                onRemove = {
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
                    tabIds = tabIds,
                    selected = current,
                    obdAvailable = obdAvailable,
                    connected = driving,
                    soundOn = soundOn,
                    onToggleSound = onToggleSound,
                    visualOn = visualOn,
                    onToggleVisual = onToggleVisual,
                    onIncident = onIncident,
                    onOpenMenu = onOpenMenu,
                    labelFor = { id ->
                        when {
                            id == "＋" -> "＋"
                            // An unknown module id shows its raw id as the label.
                            id.startsWith("mod_") -> ModuleRegistry.byId(id.removePrefix("mod_"))?.titleDe ?: id
                            else -> customTabs.firstOrNull { it.id == id }?.name ?: id
                        }
                    },
                    onSelect = { selectedIndex = it },
                )
            }
            // Passing null hides the hazard distance when visual hazard warnings are off.
            HazardBanner(if (gefahrVisualWarn) state.hazardDistanceM else null, Modifier.align(Alignment.TopCenter))
            if (wrongWay) WrongWayBanner(Modifier.align(Alignment.Center))
            if (showPresetPicker) {
                // Applying a preset replaces the page list, so the selection goes back to the
                // first tab.
                PresetPicker(
                    current = presetId,
                    onApplied = { p -> PresetStore.apply(context, p); presetId = p.id; selectedIndex = 0; onPresetApplied(p.needsObd); onDismissPresetPicker() },
                    onDismiss = onDismissPresetPicker,
                )
            }
            // The startup picker stays hidden while the preset picker is open, so only one picker
            // is shown at a time.
            if (startupLookVisible && !showPresetPicker) {
                StartupLookPicker(
                    current = presetId,
                    onApplied = { p -> PresetStore.apply(context, p); presetId = p.id; selectedIndex = 0; onPresetApplied(p.needsObd); startupLookVisible = false },
                    onDismiss = { startupLookVisible = false },
                )
            }
            if (namePickerVisible) {
                // The new tab becomes the last custom tab, just before "＋". With 3 preset pages, 1
                // module and 2 custom tabs (after adding), the index is 3 + 1 + 2 - 1 = 5, and "＋"
                // sits at 6. customTabs already holds the reloaded list here.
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
