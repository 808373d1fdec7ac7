package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.MotionState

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
    val ctx = androidx.compose.ui.platform.LocalContext.current
    Column(
        Modifier.fillMaxSize().padding(8.dp),
    ) {
        // Height splits by weight across 2.2 + 1.4 + 0.35 = 3.95, so the meter gets about 56%, the
        // tile row about 35% and the records line about 9%.
        Tile(Modifier.weight(2.2f).fillMaxWidth()) { GForceMeter(motion) }
        Row(Modifier.weight(1.4f).fillMaxWidth()) {
            // Equal weights give the three tiles a third of the row width each.
            Tile(Modifier.weight(1f).fillMaxHeight()) { StopwatchTile(speedKmh) }
            Tile(Modifier.weight(1f).fillMaxHeight()) {
                RouteTile(tripKm, maxKmh, avgKmh, logging, onToggleLogging, onExport, onResetTrip)
            }
            Tile(Modifier.weight(1f).fillMaxHeight()) { ScoreTile(ecoScore, safetyScore) }
        }
        // Personal records line
        val b100 = RecordsStore.best0100Ms(ctx)
        val bQ = RecordsStore.bestQuarterMs(ctx)
        val bTop = RecordsStore.topKmh(ctx)
        val recParts = mutableListOf<String>()
        // Times are stored in milliseconds and a value of 0 or less counts as no record, so it is
        // left out. For example, 6840 becomes "0–100 6.8s".
        if (b100 > 0) recParts += "0–100 %.1fs".format(b100 / 1000.0)
        if (bQ > 0) recParts += "¼mi %.1fs".format(bQ / 1000.0)
        if (bTop > 0) recParts += "Vmax $bTop"
        Box(Modifier.weight(0.35f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // With no records at all, a placeholder line is shown instead.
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
