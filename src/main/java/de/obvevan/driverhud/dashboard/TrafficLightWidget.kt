package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.obvevan.driverhud.coreui.TrafficLightState
import de.obvevan.driverhud.coreui.TrafficLightsView

// Hardcoded light colours: these do not follow the dark/light theme.
private val RED = Color(0xFFE53935)
private val YELLOW = Color(0xFFFDD835)
private val GREEN = Color(0xFF43A047)
private val GREY = Color(0xFF555555)

/**
 * Traffic-light panel. The *nearest* signal is the primary display — a vertical light
 * "housing" (red on top, green at the bottom) with the current state also as big text.
 * When more than one light is in view, all of them are shown next to it as small lights.
 */
@Composable
fun TrafficLightBar(view: TrafficLightsView, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TrafficLightHousing(view.critical)

        Spacer(Modifier.width(20.dp))

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(
                text = labelDe(view.critical),
                color = litColor(view.critical),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            // An empty list reads "keine Ampel". A single light reads "1 erkannt" and gets no mini
            // lights below.
            Text(
                text = if (view.all.isEmpty()) "keine Ampel" else "${view.all.size} erkannt",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 14.sp,
            )
        }

        // The weighted spacer takes all leftover width, pushing the mini lights to the right edge.
        Spacer(Modifier.weight(1f))

        // With several lights in view, show each one as a small light.
        if (view.all.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                view.all.forEach { MiniLight(it) }
            }
        }
    }
}

/** A vertical light housing: red on top, yellow middle, green at the bottom. */
@Composable
private fun TrafficLightHousing(state: TrafficLightState, lampSize: Dp = 34.dp) {
    val pad = 10.dp
    Column(
        modifier = Modifier
            .background(Color(0xFF141414), RoundedCornerShape(16.dp))
            .padding(pad),
        verticalArrangement = Arrangement.spacedBy(pad),
        horizontalAlignment = Alignment.Start,
    ) {
        // RED_YELLOW lights both the red and the yellow lamp. UNKNOWN matches none of these
        // checks, so all three lamps stay dimmed.
        Lamp(RED, state == TrafficLightState.RED || state == TrafficLightState.RED_YELLOW, lampSize)
        Lamp(YELLOW, state == TrafficLightState.YELLOW || state == TrafficLightState.RED_YELLOW, lampSize)
        Lamp(GREEN, state == TrafficLightState.GREEN, lampSize)
    }
}

@Composable
private fun Lamp(color: Color, lit: Boolean, size: Dp) {
    Box(
        Modifier
            .size(size)
            .background(if (lit) color else color.copy(alpha = 0.15f), CircleShape),
    )
}

/** A small light for one signal, drawn in that signal's colour. */
@Composable
private fun MiniLight(state: TrafficLightState) {
    // A mini light has one colour only, so RED_YELLOW is drawn as plain red.
    val c = litColor(state)
    Box(Modifier.size(20.dp).background(c, CircleShape))
}

/**
 * This is an exhaustive `when` with no `else`, so a new TrafficLightState fails to compile until
 * it is mapped here and in labelDe.
 */
private fun litColor(state: TrafficLightState): Color = when (state) {
    TrafficLightState.RED, TrafficLightState.RED_YELLOW -> RED
    TrafficLightState.YELLOW -> YELLOW
    TrafficLightState.GREEN -> GREEN
    // UNKNOWN is grey in the label text and mini lights, but the housing shows no lamp lit.
    TrafficLightState.UNKNOWN -> GREY
}

private fun labelDe(state: TrafficLightState): String = when (state) {
    TrafficLightState.RED -> "ROT"
    TrafficLightState.RED_YELLOW -> "ROT-GELB"
    TrafficLightState.YELLOW -> "GELB"
    TrafficLightState.GREEN -> "GRÜN"
    TrafficLightState.UNKNOWN -> "—"
}
