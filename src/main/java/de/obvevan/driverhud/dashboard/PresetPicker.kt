package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Layout-Auswahl über dem Dashboard, nach Kategorie gruppiert; das aktive Preset ist markiert. */
@Composable
fun PresetPicker(current: String?, onApplied: (Preset) -> Unit, onDismiss: () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("Layout wählen", color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Presets.byCategory().forEach { (category, presets) ->
                Text(
                    "${category.emoji} ${category.labelDe}",
                    color = MaterialTheme.colorScheme.secondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                )
                presets.forEach { p ->
                    val active = p.id == current
                    Column(Modifier.fillMaxWidth().clickable { onApplied(p) }.padding(vertical = 6.dp)) {
                        Text(
                            (if (active) "● " else "○ ") + p.nameDe,
                            color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onBackground,
                            fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                        )
                        Text(p.descDe, color = MaterialTheme.colorScheme.secondary, fontSize = 12.sp)
                    }
                }
            }
            Text(
                "Schließen",
                color = MaterialTheme.colorScheme.primary, fontSize = 15.sp,
                modifier = Modifier.clickable(onClick = onDismiss).padding(vertical = 16.dp),
            )
        }
    }
}
