package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.CarProcedures
import de.obvevan.driverhud.location.ObdDtcState
import de.obvevan.driverhud.location.TrackComparison
import de.obvevan.driverhud.location.TrackRecorder

// Page switching wraps around at both ends.
internal fun pageTabsPrev(select: (Int) -> Unit, current: Int, pageCount: Int) =
    select((current - 1 + pageCount) % pageCount)

internal fun pageTabsSelect(select: (Int) -> Unit, p: Int) = select(p)

/**
 * Wraps to the first page: current 4 of 5 pages gives (4 + 1) % 5 = 0. pageCount must be positive,
 * since 0 throws ArithmeticException.
 */
internal fun pageTabsNext(select: (Int) -> Unit, current: Int, pageCount: Int) =
    select((current + 1) % pageCount)

@Composable
private fun TaskbarToggle(label: String, on: Boolean, onClick: () -> Unit) {
    // Clickable comes before padding, so the padding is part of the tap area.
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

@Composable
private fun Arrow(text: String, enabled: Boolean, onClick: () -> Unit) {
    // Padding comes before clickable here, so the 4 dp margin is not tappable. A disabled arrow
    // stays visible at 25% alpha and ignores taps.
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

@Composable
private fun Tile(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Padding before background leaves a 4 dp uncoloured gap around each tile.
    Box(
        modifier = modifier
            .padding(4.dp)
            .background(MaterialTheme.colorScheme.surface, shape = MaterialTheme.shapes.large),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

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
 * Writing value makes Compose recompose whatever reads this state.
 */
internal fun setPlacedTiles(state: MutableState<List<PlacedTile>>, value: List<PlacedTile>) {
    state.value = value
}

/**
 * Reading value during composition subscribes the caller to later changes.
 */
internal fun readObdDtcState(state: State<ObdDtcState>): ObdDtcState = state.value

internal fun setTechnikText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun setCarBrand(state: MutableState<CarProcedures.Brand>, value: CarProcedures.Brand) {
    state.value = value
}

internal fun setCarText(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun readRecorderState(state: State<TrackRecorder.State>): TrackRecorder.State = state.value

internal fun readComparisonState(state: State<TrackComparison.State>): TrackComparison.State = state.value

internal fun setStreckeText(state: MutableState<String>, value: String) {
    state.value = value
}
