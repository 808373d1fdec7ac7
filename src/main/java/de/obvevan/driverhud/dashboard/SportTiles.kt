package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.coreui.Fahrwise
import de.obvevan.driverhud.location.MotionState
import de.obvevan.driverhud.location.SprintMeter

/** G-Kreis: Punkt = Quer- (x) und Längsbeschleunigung (y), Außenring = 1 g. */
@Composable
fun GForceMeter(motion: MotionState) {
    val ring = MaterialTheme.colorScheme.secondary
    val dot = MaterialTheme.colorScheme.primary
    Column(Modifier.fillMaxSize().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.weight(1f).fillMaxSize()) {
            val r = size.minDimension / 2f
            val c = Offset(size.width / 2f, size.height / 2f)
            drawCircle(ring, r, c, style = Stroke(2f))
            drawCircle(ring, r / 2f, c, style = Stroke(1f))
            // Acceleration points up, braking down; values beyond 1 g stay on the ring.
            val x = motion.lateralG.coerceIn(-1f, 1f) * r
            val y = -motion.longitudinalG.coerceIn(-1f, 1f) * r
            drawCircle(dot, r * 0.08f, Offset(c.x + x, c.y + y))
        }
        Text("%.2f g".format(motion.totalG), color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** Stoppuhr ab Stillstand: 0–100 km/h und ¼ Meile; neue Bestzeiten gehen in den [RecordsStore]. */
@Composable
fun StopwatchTile(speedKmh: Int) {
    val ctx = LocalContext.current
    val meter = remember { SprintMeter() }
    var result by remember { mutableStateOf(SprintMeter.Result()) }
    LaunchedEffect(speedKmh) {
        result = meter.update(speedKmh, System.currentTimeMillis())
        result.t100?.let { RecordsStore.submit0100(ctx, it) }
        result.quarterMs?.let { RecordsStore.submitQuarter(ctx, it) }
    }
    fun fmt(ms: Long?) = ms?.let { "%.1f s".format(it / 1000.0) } ?: "—"
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(if (result.running) "⏱ läuft" else "⏱ aus dem Stand", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
        Text("0–100 ${fmt(result.t100)}", color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("¼mi ${fmt(result.quarterMs)}", color = MaterialTheme.colorScheme.onBackground, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

/** Fahrtstatistik mit Aufzeichnung an/aus, GPX-Export und Zurücksetzen. */
@Composable
fun RouteTile(
    tripKm: Double,
    maxKmh: Int,
    avgKmh: Int,
    logging: Boolean,
    onToggleLogging: () -> Unit,
    onExport: () -> Unit,
    onResetTrip: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(8.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("%.1f km".format(tripKm), color = MaterialTheme.colorScheme.onBackground, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text("max $maxKmh · Ø $avgKmh", color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(if (logging) "● Log" else "○ Log", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onToggleLogging))
            Text("⤓ GPX", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onExport))
            Text("↺", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onResetTrip))
        }
    }
}

/** Eco- und Sicherheits-Score; ab 85 grün, ab 60 gelb, darunter rot. */
@Composable
fun ScoreTile(eco: Int, safety: Int) {
    fun color(score: Int) = when {
        score >= 85 -> Fahrwise.OkGreen
        score >= 60 -> Fahrwise.WarnAmber
        else -> Fahrwise.WarnRed
    }
    Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
        for ((label, score) in listOf("Eco" to eco, "Sicher" to safety)) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("$score", color = color(score), fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text(label, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
            }
        }
    }
}
