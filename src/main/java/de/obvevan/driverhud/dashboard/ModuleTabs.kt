/*
 * Renders the driving-style module page, plus the settings row and storage that decide whether
 * such full-page modules appear as tabs. FahrstilPage reads trip scores, earned badges and
 * lifetime distance once and derives the summary numbers. It hands them to private composables for
 * the ring gauge, stat row, badge strip and trip list, using a two-pane layout in landscape and a
 * single scrolling column otherwise. moduleScoreColor maps a score to the traffic-light colours
 * these parts share. ModuleRegistry lists the existing modules, and ModuleTabsStore keeps the ids
 * of the shown ones as a string set in shared preferences, returning them in registry order.
 */
package de.obvevan.driverhud.dashboard

import android.content.Context
import android.content.res.Configuration
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.coreui.Fahrwise
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Modul "Fahrstil": Score der letzten Fahrt als großes Ring-Gauge, Kennzahlen
 * (Ø letzte 7, Bestwert, Ruhe-Serie, Gesamt-km), Abzeichen und letzte Fahrten.
 * Landscape: Ring links, Kennzahlen/Badges/Fahrten rechts scrollbar.
 */
@Composable
fun FahrstilPage() {
    val ctx = LocalContext.current
    // Bewertete Fahrten, neueste zuerst.
    val entries = remember { TripScoreStore.entries(ctx) }
    // Like the trip list above, badges and lifetime distance are remembered without keys, so they
    // are read once when the page enters composition and do not refresh while it stays on screen.
    val earned = remember { BadgeStore.earned(ctx) }
    val lifetimeKm = remember { BadgeStore.lifetimeKm(ctx) }
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE

    // last is the newest trip and prevScore the one just before it, which ScoreHero uses for its
    // delta; both are null when there are too few trips.
    val last = entries.firstOrNull()
    val prevScore = entries.getOrNull(1)?.score
    // Falls back to 0 when there are no trips, which FahrstilStats then shows as a dash.
    val bestAll = entries.maxOfOrNull { it.score } ?: 0
    val last7 = entries.take(7)
    // Integer division truncates: scores 90, 85 and 82 sum to 257, giving 85 rather than 85.67.
    // With fewer than seven trips it averages whatever exists.
    val avg7 = if (last7.isEmpty()) 0 else last7.sumOf { it.score } / last7.size
    val calmStreak = TripScoreStore.calmStreak(entries)

    if (landscape) {
        // Querformat: Ring links, Kennzahlen daneben scrollbar
        Row(
            modifier = Modifier.fillMaxSize().padding(14.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A fixed 190 dp column holds the 140 dp ring centred vertically, while the right
            // column takes the remaining width through weight and scrolls on its own.
            Column(
                modifier = Modifier.width(190.dp).fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                ScoreHero(last?.score, prevScore, 140.dp)
            }
            Spacer(Modifier.width(14.dp))
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            ) {
                FahrstilStats(avg7, bestAll, calmStreak, lifetimeKm)
                Spacer(Modifier.height(10.dp))
                FahrstilBadges(earned)
                Spacer(Modifier.height(10.dp))
                FahrstilTrips(entries)
            }
        }
    } else {
        // Portrait: alles gescrollt
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("🏅 Fahrstil", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
                Spacer(Modifier.weight(1f))
                // The distance is formatted with one decimal in the device's default locale, so
                // the decimal separator follows that locale; the label is hidden when there is no
                // trip yet.
                if (last != null) Text("letzte Fahrt · %.1f km".format(last.distanceKm), fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary)
            }
            Spacer(Modifier.height(6.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                ScoreHero(last?.score, prevScore, 150.dp)
            }
            Spacer(Modifier.height(12.dp))
            FahrstilStats(avg7, bestAll, calmStreak, lifetimeKm)
            Spacer(Modifier.height(12.dp))
            FahrstilBadges(earned)
            Spacer(Modifier.height(12.dp))
            FahrstilTrips(entries)
        }
    }
}

/** Großes Ring-Gauge mit Score der letzten Fahrt und Delta zur Vorfahrt. */
@Composable
private fun ScoreHero(score: Int?, prevScore: Int?, size: Dp) {
    // A null score maps to 0, which moduleScoreColor turns into the secondary colour.
    val color = moduleScoreColor(score ?: 0)
    val track = MaterialTheme.colorScheme.surface
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(size), contentAlignment = Alignment.Center) {
            Canvas(Modifier.fillMaxSize()) {
                val stroke = Stroke(width = 11.dp.toPx(), cap = StrokeCap.Round)
                // The 8 dp inset is larger than half of the 11 dp stroke, so the rounded stroke
                // stays inside the canvas bounds.
                val inset = 8.dp.toPx()
                val arcSize = Size(this.size.width - inset * 2, this.size.height - inset * 2)
                val topLeft = Offset(inset, inset)
                // Track volle 360°
                drawArc(track, startAngle = 0f, sweepAngle = 360f, useCenter = false,
                    topLeft = topLeft, size = arcSize, style = stroke)
                // Füllbogen von oben im Uhrzeigersinn
                if (score != null) {
                    // The sweep is proportional to the score and starts at -90°, which is twelve
                    // o'clock: a score of 75 sweeps 270°, and 100 closes the full circle.
                    drawArc(color, startAngle = -90f, sweepAngle = 360f * (score / 100f),
                        useCenter = false, topLeft = topLeft, size = arcSize, style = stroke)
                }
            }
            // Placed after the Canvas inside the same centred Box, so the number is drawn on top
            // of the ring's centre.
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(score?.toString() ?: "—", fontSize = 44.sp, fontWeight = FontWeight.Bold,
                    color = if (score != null) color else MaterialTheme.colorScheme.secondary)
                Text("von 100", fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary)
            }
        }
        Spacer(Modifier.height(4.dp))
        if (score == null) {
            Text("Noch keine bewertete Fahrt", fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
        } else if (prevScore == null) {
            Text("erste bewertete Fahrt", fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
        } else {
            // d is the change from the previous trip, and a negative d already carries its minus
            // sign: 70 after 78 reads "▼ -8 zur letzten Fahrt", while 85 after 80 reads "▲ +5".
            val d = score - prevScore
            val (txt, col) = when {
                d > 0 -> "▲ +$d zur letzten Fahrt" to Fahrwise.OkGreen
                d < 0 -> "▼ $d zur letzten Fahrt" to Fahrwise.WarnRed
                else -> "± 0 zur letzten Fahrt" to MaterialTheme.colorScheme.secondary
            }
            Text(txt, color = col, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Shows four evenly spread cells. Average and best show a dash whenever they are not above 0,
 * which covers the empty-list fallback and also a real score of 0. The streak turns green from 5
 * upward, and lifetime distance is rounded to whole kilometres, so 12.6 shows as "13 km".
 */
@Composable
private fun FahrstilStats(avg7: Int, best: Int, calmStreak: Int, lifetimeKm: Double) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        StatCell(if (avg7 > 0) avg7.toString() else "—", "Ø letzte 7", moduleScoreColor(avg7))
        StatCell(if (best > 0) best.toString() else "—", "Bestwert", moduleScoreColor(best))
        StatCell(calmStreak.toString(), "Ruhe-Serie",
            if (calmStreak >= 5) Fahrwise.OkGreen else MaterialTheme.colorScheme.onBackground)
        StatCell("%.0f km".format(lifetimeKm), "Gesamt", MaterialTheme.colorScheme.onBackground)
    }
}

/**
 * The value is drawn large in the given colour above a small label in the secondary colour.
 */
@Composable
private fun StatCell(value: String, label: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(label, fontSize = 10.sp, color = MaterialTheme.colorScheme.secondary)
    }
}

/**
 * Only the first eight entries of Badges.all are shown, in a single row. A badge counts as earned
 * when its id is a key of earned; the Long values are not read here.
 */
@Composable
private fun FahrstilBadges(earned: Map<String, Long>) {
    Column(horizontalAlignment = Alignment.Start) {
        Text("ABZEICHEN", fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.height(4.dp))
        // Erste acht Abzeichen; erworbene hinterlegt, gesperrte ausgegraut
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Badges.all.take(8).forEach { b ->
                val got = earned.containsKey(b.id)
                // Earned badges get a surface-coloured rounded background and Color.Unspecified,
                // which keeps the default text colour. Locked ones stay transparent and are tinted
                // secondary at 35% alpha.
                Text(
                    b.emoji,
                    fontSize = 22.sp,
                    modifier = Modifier.background(
                        if (got) MaterialTheme.colorScheme.surface else Color.Transparent,
                        RoundedCornerShape(8.dp)
                    ).padding(2.dp),
                    color = if (got) Color.Unspecified else MaterialTheme.colorScheme.secondary.copy(alpha = 0.35f),
                )
            }
        }
    }
}

@Composable
private fun FahrstilTrips(entries: List<TripScoreStore.Entry>) {
    Column(horizontalAlignment = Alignment.Start) {
        Text("LETZTE FAHRTEN", fontSize = 10.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.height(4.dp))
        // With no trips, the text states the minimum distance and time needed before a trip gets a
        // score.
        if (entries.isEmpty()) {
            Text("Noch keine bewerteten Fahrten. Score gibt es ab 500 m Strecke und 1 min Fahrzeit.", fontSize = 12.sp, color = MaterialTheme.colorScheme.secondary)
        } else {
            // The formatter is remembered so it is not rebuilt on each recomposition. It uses the
            // German locale and the device's default time zone, so a trip ending on 3 November at
            // 17:45 shows as "03.11. 17:45".
            val fmt = remember { SimpleDateFormat("dd.MM. HH:mm", Locale.GERMANY) }
            // At most the 20 first entries, the newest trips, are listed.
            entries.take(20).forEach { e ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(fmt.format(Date(e.endMs)), fontSize = 11.sp, color = MaterialTheme.colorScheme.secondary)
                    Spacer(Modifier.width(10.dp))
                    Text("%.1f km".format(e.distanceKm), fontSize = 12.sp, color = MaterialTheme.colorScheme.onBackground)
                    Spacer(Modifier.weight(1f))
                    // Only nonzero counters are shown: 2 hard brakes, no hard accelerations and 4
                    // percent overspeed give "2×⛔ 4%▲". When all three are zero, both the text and
                    // its spacer are omitted.
                    val detail = buildList {
                        if (e.hardBrakes > 0) add("${e.hardBrakes}×⛔")
                        if (e.hardAccels > 0) add("${e.hardAccels}×🚀")
                        if (e.overspeedPct > 0) add("${e.overspeedPct}%▲")
                    }
                    if (detail.isNotEmpty()) {
                        Text(detail.joinToString(" "), fontSize = 10.sp, color = MaterialTheme.colorScheme.secondary)
                        Spacer(Modifier.width(8.dp))
                    }
                    Text(e.score.toString(), fontSize = 15.sp, fontWeight = FontWeight.Bold, color = moduleScoreColor(e.score))
                }
            }
        }
    }
}

/**
 * The thresholds are 85 and above green, 60 to 84 amber, 1 to 59 red, and 0 or below secondary, so
 * 84 is amber and 85 green. It is composable because the last branch reads MaterialTheme.
 */
@Composable
private fun moduleScoreColor(score: Int): Color = when {
    score >= 85 -> Fahrwise.OkGreen
    score >= 60 -> Fahrwise.WarnAmber
    score > 0 -> Fahrwise.WarnRed
    else -> MaterialTheme.colorScheme.secondary
}

/** Schalterzeile je Modul; ausgeblendete Module behalten ihre Daten. */
@Composable
fun ModuleToggleRow(module: ModuleRegistry.ModuleTab, checked: Boolean, onToggle: (Boolean) -> Unit) {
    // The switch only reflects checked; it does not flip by itself and changes only once the
    // caller updates checked in response to onToggle.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(module.emoji, fontSize = 18.sp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(module.titleDe, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onBackground)
            Text(
                if (module.isPro) "Pro-Modul" else "Ganzseitiges Modul · Daten bleiben beim Ausblenden erhalten",
                fontSize = 10.sp, color = MaterialTheme.colorScheme.secondary,
            )
        }
        Switch(checked = checked, onCheckedChange = onToggle)
    }
}

/** Ganzseitige Module, die als eigener Tab ("mod_<id>") eingeblendet werden können. */
object ModuleRegistry {
    /**
     * id is the value stored in ModuleTabsStore's set, and isPro defaults to false and here only
     * changes the subtitle in ModuleToggleRow.
     */
    data class ModuleTab(val id: String, val titleDe: String, val emoji: String, val isPro: Boolean = false)

    /**
     * Holds a single module, so ModuleTabsStore.enabled can return at most that one entry.
     */
    val all: List<ModuleTab> = listOf(ModuleTab("fahrstil", "Fahrstil", "🏅"))

    /**
     * Returns null for any id not in the list, including stale stored ids.
     */
    fun byId(id: String): ModuleTab? = all.firstOrNull { it.id == id }
}

/** Eingeblendete Module, als Id-Menge in den App-Prefs; Reihenfolge wie im [ModuleRegistry]. */
object ModuleTabsStore {
    private const val PREFS = "driverhud_prefs"
    private const val KEY = "module_tabs"

    /**
     * A missing key reads as an empty set. Each call re-reads the preferences, so results reflect
     * the latest write.
     */
    private fun ids(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY, null).orEmpty()

    /**
     * Filtering the registry makes the order follow ModuleRegistry.all and drops stored ids that
     * have no registry entry. The preferences are read once per registry module.
     */
    fun enabled(ctx: Context): List<ModuleRegistry.ModuleTab> = ModuleRegistry.all.filter { it.id in ids(ctx) }

    fun isEnabled(ctx: Context, id: String): Boolean = id in ids(ctx)

    fun setEnabled(ctx: Context, id: String, on: Boolean) {
        // Plus and minus build a new set instead of changing the one returned by getStringSet,
        // which SharedPreferences says must not be modified. Adding an id already present or
        // removing an absent one leaves the set as it was.
        val next = if (on) ids(ctx) + id else ids(ctx) - id
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following isEnabled call already sees the change.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY, next).apply()
    }
}
