package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.obvevan.driverhud.coreui.Fahrwise

/** Vorfall-Button-Farbe — Fahrwise `warn`-Rot. */
private val INCIDENT_RED = Fahrwise.WarnRed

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
    // pages must not be empty, since both arrows compute an index modulo size. selected must lie
    // in 0 until size. Adding size before % keeps the result non-negative, because Kotlin's % can
    // return a negative value. Example: with 5 pages and selected 0, the window is [4, 0, 1].
    val size = pages.size
    // Bis zu drei Seiten werden komplett angezeigt; bei mehr ein Fenster aus
    // drei Seiten um die aktuelle Seite.
    val visible = if (size <= 3) (0 until size).toList()
    else listOf((selected - 1 + size) % size, selected, (selected + 1) % size)

    // Box places its three children independently. The centred row is not pushed aside by the side
    // elements and can overlap them when space is tight.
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
            // Wraps backwards: from the first page it jumps to the last.
            Arrow("\u2039", enabled = true) { onPageSelected((selected - 1 + size) % size) }
            visible.forEach { i ->
                val page = pages[i]
                // Compares indices, not names, so duplicate page names still mark one slot.
                val isSelected = i == selected
                // Matches the raw page names, not the labelOf text. An inactive motor slot is only
                // dimmed and stays clickable.
                val inactive = (page == "Motor" || page == "Motor 2") && !motorsEnabled
                val base = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondary
                val slotColor = if (inactive) base.copy(alpha = 0.4f) else base
                Text(
                    text = (if (isSelected) "\u25CF " else "\u25CB ") + labelOf(page),
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .widthIn(max = 120.dp)
                        .clickable { onPageSelected(i) },
                    color = slotColor,
                    fontSize = 14.sp,
                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                    // Slot-Breite auf 120 dp begrenzt, einzeilig mit Auslassung.
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Wraps forwards: from the last page it jumps back to 0.
            Arrow("\u203A", enabled = true) { onPageSelected((selected + 1) % size) }
        }

        // Taskbar-Schalter + Menü rechtsbündig.
        Row(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The icon follows the state, and checked is passed separately.
            TaskbarToggle(
                if (bellOn) "\uD83D\uDD14"
                else "\uD83D\uDD15",
                checked = bellOn,
                onToggle = onBellToggle,
            )
            TaskbarToggle(
                if (eyeOn) "\uD83D\uDC41"
                else "\uD83D\uDEAB",
                checked = eyeOn,
                onToggle = onEyeToggle,
            )
            // Menü-Einstieg; entfällt, solange das Menü ausgeblendet ist.
            if (!menuHidden) {
                // While menuHidden is true, this bar offers no way to call onMenu.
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
