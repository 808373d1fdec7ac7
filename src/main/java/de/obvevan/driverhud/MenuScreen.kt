/*
 * Draws the app's settings menu as one scrolling column of titled sections built from the private
 * helpers below: Section headers, WarnGroup category lists, SegChip choice chips and ToggleRow
 * switches. Most settings are hoisted, so the caller passes the current value together with a
 * callback, and a chip or switch only changes once the caller recomposes with the new value. The
 * per-category warning toggles, the visual-banner master and the emergency-SMS fields work
 * differently. They are read once from WarnPrefs or EmergencyPrefs into remembered Compose state,
 * and each tap writes both that state and the stored preference, so the screen updates without
 * going through the caller.
 */
package de.obvevan.driverhud

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** In-app settings menu. */
@Composable
fun MenuScreen(
    themeMode: ThemePrefs.Mode,
    onSetTheme: (ThemePrefs.Mode) -> Unit,
    onOpenDesign: () -> Unit,
    onChooseLayout: () -> Unit,
    tempoTolerancePct: Int,
    onSetTempoTolerance: (Int) -> Unit,
    soundOn: Boolean,
    onToggleSound: () -> Unit,
    voiceOn: Boolean,
    onToggleVoice: () -> Unit,
    audioVolumePct: Int,
    onSetAudioVolume: (Int) -> Unit,
    duckOn: Boolean,
    onToggleDuck: () -> Unit,
    loggingOn: Boolean,
    onToggleLogging: () -> Unit,
    onOpenLog: () -> Unit,
    logbookTripCount: Int,
    onExportLogbook: (String) -> Unit,
    hasCarSpot: Boolean,
    onNavigateCar: () -> Unit,
    onShareCar: () -> Unit,
    onNearestParking: () -> Unit,
    onOpenSignLexicon: () -> Unit,
    onOpenAttribution: () -> Unit,
    onOpenDriftBox: () -> Unit,
    onOpenScoreHistory: () -> Unit,
    onOpenShop: () -> Unit,
    onReportHazard: () -> Unit,
    onClose: () -> Unit,
) {
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Modifier order matters here: the safe-drawing insets are applied before verticalScroll,
        // so the scrolling area stays clear of system bars, and the 20.dp padding comes after it,
        // so it is scrolled along with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Menü", color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // Closing does no extra work here, because every change has already been passed on
                // through its callback or written to prefs at the moment it was tapped.
                Button(onClick = onClose) { Text("Zurück", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
            }

            Section("Design")
            Button(onClick = onOpenDesign, modifier = Modifier.fillMaxWidth()) {
                Text("Farben & Schrift anpassen", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

            Section("Anzeige")
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip is highlighted by comparing it with the hoisted themeMode; a tap only
                // calls onSetTheme, so the highlight moves only after the caller passes the new
                // mode back in.
                SegChip("Auto", themeMode == ThemePrefs.Mode.AUTO) { onSetTheme(ThemePrefs.Mode.AUTO) }
                SegChip("Tag", themeMode == ThemePrefs.Mode.DAY) { onSetTheme(ThemePrefs.Mode.DAY) }
                SegChip("Nacht", themeMode == ThemePrefs.Mode.NIGHT) { onSetTheme(ThemePrefs.Mode.NIGHT) }
            }

            Section("Dashboard")
            Button(onClick = onChooseLayout, modifier = Modifier.fillMaxWidth()) {
                Text("Ansicht wählen", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

            Section("Hinweise")
            // The context is read once and reused both by the remember initializers below and by
            // every preference write in the click handlers.
            val ctx = LocalContext.current
            // Per-category sound toggles, mirrored in a state map so toggles
            // recompose. A category counts as on unless stored otherwise.
            val soundMap = remember {
                // This remember has no key, so the stored values are read only on first
                // composition; a change made to WarnPrefs elsewhere while this screen stays
                // composed is not shown here.
                mutableStateMapOf<WarnPrefs.Kind, Boolean>().apply {
                    WarnPrefs.Kind.values().forEach { put(it, WarnPrefs.soundOn(ctx, it)) }
                }
            }
            // The sound master comes from the hoisted soundOn, while each kind's state comes from
            // the local map. A kind toggle first negates the current value, then updates the map
            // so the row recomposes, then persists it. A kind missing from the map counts as on,
            // so its first tap stores false.
            WarnGroup(
                title = "Hinweistöne",
                masterOn = soundOn,
                onToggleMaster = onToggleSound,
                isKindOn = { soundMap[it] ?: true },
                onToggleKind = { k ->
                    val v = !(soundMap[k] ?: true); soundMap[k] = v; WarnPrefs.setSoundOn(ctx, k, v)
                },
            )
            // Visual banner groups per category (banners enabled by default).
            var visMaster by remember { mutableStateOf(WarnPrefs.visualMaster(ctx)) }
            // Per-kind map so toggles recompose.
            val visMap = remember {
                // This map is filled the same way as soundMap, with WarnPrefs.visualOn for each
                // kind, and it too is read only on first composition.
                mutableStateMapOf<WarnPrefs.Kind, Boolean>().apply {
                    WarnPrefs.Kind.values().forEach { put(it, WarnPrefs.visualOn(ctx, it)) }
                }
            }
            // Unlike the sound group, the visual master is local state. Its toggle assigns the
            // negated value first and then persists visMaster, so the value written to prefs is
            // always the new one.
            WarnGroup(
                title = "Hinweisanzeigen",
                masterOn = visMaster,
                onToggleMaster = { visMaster = !visMaster; WarnPrefs.setVisualMaster(ctx, visMaster) },
                isKindOn = { visMap[it] ?: true },
                onToggleKind = { k ->
                    val v = !(visMap[k] ?: true); visMap[k] = v; WarnPrefs.setVisualOn(ctx, k, v)
                },
            )
            // Voice announcements have a single hoisted switch and no per-category list.
            ToggleRow("Ansagen", "Gesprochene Hinweise", voiceOn, onToggleVoice)

            Section("Lautstärke")
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The three bands cover every Int with no overlap: at most 45 is Leise, 46 to 84
                // is Mittel, and 85 or more is Laut. A stored 50 therefore highlights Mittel. The
                // values a tap sets (40, 70, 100) each lie inside their own band, so the chip just
                // tapped is the one that lights up.
                SegChip("Leise", audioVolumePct <= 45) { onSetAudioVolume(40) }
                SegChip("Mittel", audioVolumePct in 46..84) { onSetAudioVolume(70) }
                SegChip("Laut", audioVolumePct >= 85) { onSetAudioVolume(100) }
            }
            ToggleRow(
                "Andere Apps leiser",
                "Während einer Ansage Musik/andere Töne kurz dämpfen",
                duckOn, onToggleDuck,
            )

            Section("Tempo-Hinweis ab")
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // These chips match by exact equality, so a tolerance other than 0, 5 or 10
                // highlights none of them.
                SegChip("am Limit", tempoTolerancePct == 0) { onSetTempoTolerance(0) }
                SegChip("+5 %", tempoTolerancePct == 5) { onSetTempoTolerance(5) }
                SegChip("+10 %", tempoTolerancePct == 10) { onSetTempoTolerance(10) }
            }

            Section("Sport")
            Button(onClick = onOpenDriftBox, modifier = Modifier.fillMaxWidth()) {
                Text("Beschleunigung / Drift-Box", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

            Section("Fahr-Score")
            Button(onClick = onOpenScoreHistory, modifier = Modifier.fillMaxWidth()) {
                Text("Fahr-Score-Historie", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

            Section("Zubehör")
            Button(onClick = onOpenShop, modifier = Modifier.fillMaxWidth()) {
                Text("Zubehör-Shop", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

            // Report the current position as a hazard; it is warned about
            // again on the next pass (stored locally only).
            Section("Melden")
            // The button only calls onReportHazard; it does not take the position itself.
            Button(onClick = onReportHazard, modifier = Modifier.fillMaxWidth()) {
                Text("Gefahrenstelle hier melden", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }
            Text(
                "Meldet eine Gefahrenstelle an der aktuellen Position — " +
                    "beim nächsten Vorbeifahren wird wieder vorgewarnt. " +
                    "Nur lokal auf diesem Gerät.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 11.sp,
            )

            Section("Nachschlagen")
            Button(onClick = onOpenSignLexicon, modifier = Modifier.fillMaxWidth()) {
                Text("Zeichenlexikon", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

            Section("Aufzeichnung")
            ToggleRow("Fahrt aufzeichnen", "Telemetrie-Protokoll", loggingOn, onToggleLogging)
            Button(onClick = onOpenLog, modifier = Modifier.fillMaxWidth()) {
                Text("Ansehen / Exportieren", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

            // Trip logbook: export the detected trips as CSV, private or business.
            Section("Fahrtenbuch")
            // Any count of zero or less shows the "no trips yet" text; the export buttons below
            // stay enabled whatever the count is.
            val tripInfo = if (logbookTripCount > 0) {
                "$logbookTripCount Fahrt(en) erkannt — als CSV exportieren und teilen."
            } else {
                "Noch keine Fahrten aufgezeichnet (Aufzeichnung muss aktiv sein)."
            }
            Text(tripInfo, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The callback receives the literal category label, "Privat" here and "Geschäft"
                // on the second button, exactly as it is written.
                Button(onClick = { onExportLogbook("Privat") }, modifier = Modifier.weight(1f)) {
                    Text("Privat", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
                Button(onClick = { onExportLogbook("Geschäft") }, modifier = Modifier.weight(1f)) {
                    Text("Geschäft", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                }
            }

            // Parked-car position: navigate to it or share it once one is saved.
            Section("Parken & Finden")
            val parkInfo = if (hasCarSpot)
                "Geparkte Position gemerkt — navigieren oder teilen."
            else
                "Position wird beim Abstellen automatisch gemerkt."
            Text(parkInfo, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Both car buttons are disabled until hasCarSpot is true, while the
                // nearest-parking button below is always enabled.
                Button(onClick = onNavigateCar, enabled = hasCarSpot, modifier = Modifier.weight(1f)) {
                    Text("Zum Fahrzeug", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
                Button(onClick = onShareCar, enabled = hasCarSpot, modifier = Modifier.weight(1f)) {
                    Text("Standort teilen", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
            }
            Button(onClick = onNearestParking, modifier = Modifier.fillMaxWidth()) {
                Text("Nächster Parkplatz…", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }

            // Emergency SMS (opt-in): on a detected crash an SMS with the
            // position goes to the number entered here.
            Section("Sicherheit")
            // Like the visual toggles, both emergency values are seeded once from EmergencyPrefs
            // and then held in local state.
            var emgOn by remember { mutableStateOf(EmergencyPrefs.isEnabled(ctx)) }
            var emgNumber by remember { mutableStateOf(EmergencyPrefs.number(ctx)) }
            // The toggle negates emgOn before persisting it, so the stored flag always matches the
            // label shown after the tap.
            ToggleRow("Notruf-SMS bei Aufprall", "SMS mit Position an Wunschnummer", emgOn) {
                emgOn = !emgOn; EmergencyPrefs.setEnabled(ctx, emgOn)
            }
            // Each edit is stored at once through EmergencyPrefs.setNumber, with the text exactly
            // as typed.
            OutlinedTextField(
                value = emgNumber,
                onValueChange = { emgNumber = it; EmergencyPrefs.setNumber(ctx, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Notrufnummer (nur Ziffern, +, Leerzeichen)", fontWeight = FontWeight.Bold, fontSize = 16.sp) },
                singleLine = true,
            )
            Text(
                "Aktivierung greift sicher nach dem nächsten App-Start (SMS-Freigabe). " +
                    "Sendet bei erkanntem Aufprall automatisch eine SMS mit Google-Maps-Position.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 11.sp,
            )

            Section("Rechtliches")
            Button(onClick = onOpenAttribution, modifier = Modifier.fillMaxWidth()) {
                Text("Danksagungen & Lizenzen", fontWeight = FontWeight.Bold, fontSize = 16.sp)
            }
        }
    }
}

/**
 * Section headers are uppercased with String.uppercase, which ignores the device locale, so
 * "Lautstärke" always becomes "LAUTSTÄRKE".
 */
@Composable
private fun Section(title: String) {
    Text(
        title.uppercase(),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 12.sp, fontWeight = FontWeight.Bold,
    )
}

/** Collapsible warning-category row: tap header to expand/collapse the
 *  list, tap the AN/AUS to toggle the whole category (master). Children
 *  are dimmed + locked while the master is AUS. Used for both Hinweistöne
 *  (sound) and Hinweisanzeigen (visual). */
@Composable
private fun WarnGroup(
    title: String,
    masterOn: Boolean,
    onToggleMaster: () -> Unit,
    isKindOn: (WarnPrefs.Kind) -> Boolean,
    onToggleKind: (WarnPrefs.Kind) -> Unit,
) {
    // The expansion flag belongs to each group instance and starts collapsed whenever the group
    // enters composition; it is never saved.
    var expanded by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp)),
    ) {
        // The whole header toggles expansion. The AN/AUS text has its own clickable nested inside
        // it, which takes taps on that text, so toggling the master does not also open or close
        // the list.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (expanded) "▾" else "▸",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 14.sp,
                )
                Text(
                    "  " + title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            // Master toggle for the whole category, tappable on its own.
            Text(
                if (masterOn) "AN" else "AUS",
                modifier = Modifier
                    .clickable { onToggleMaster() }
                    .padding(start = 12.dp),
                color = if (masterOn) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.secondary,
                fontSize = 16.sp, fontWeight = FontWeight.Bold,
            )
        }
        if (expanded) {
            // Rows follow the declaration order of WarnPrefs.Kind, and every kind gets a row,
            // whether or not it is currently on.
            WarnPrefs.Kind.values().forEach { k ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = masterOn) { onToggleKind(k) }
                        .padding(start = 32.dp, end = 16.dp, top = 6.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A row's label is dimmed whenever the master is off, as a sign that its click
                    // handler is disabled.
                    Text(
                        k.labelDe,
                        color = if (masterOn) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.secondary,
                        fontSize = 15.sp,
                    )
                    // The text shows the kind's own stored value even while the master is off, but
                    // it uses the primary color only when both are on. A kind that is on under a
                    // master that is off reads "AN" in the secondary color.
                    Text(
                        if (isKindOn(k)) "AN" else "AUS",
                        color = if (isKindOn(k) && masterOn) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.secondary,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            Text(
                "Master AUS schaltet alle dieser Art ab.",
                modifier = Modifier.padding(start = 32.dp, end = 16.dp, top = 2.dp, bottom = 10.dp),
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 11.sp,
            )
        }
    }
}

@Composable
private fun SegChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // The background is drawn before clickable, and the padding comes after it, so the whole
    // padded chip, not just the glyphs, reacts to taps.
    Text(
        label,
        modifier = Modifier
            .background(
                if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface,
                RoundedCornerShape(10.dp),
            )
            .clickable { onClick() }
            .padding(horizontal = 22.dp, vertical = 10.dp),
        color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
        fontSize = 16.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
    )
}

/** One full-width row that toggles its own on/off setting. */
@Composable
private fun ToggleRow(title: String, subtitle: String, checked: Boolean, onToggle: () -> Unit) {
    // The row keeps no state of its own: checked only picks the AN/AUS text and its color, and a
    // tap anywhere on the row calls onToggle, leaving the caller to flip the value.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(10.dp))
            .clickable { onToggle() }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(
                title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
            Text(subtitle, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
        }
        Text(
            if (checked) "AN" else "AUS",
            color = if (checked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary,
            fontSize = 16.sp, fontWeight = FontWeight.Bold,
        )
    }
}
