package de.obvevan.driverhud.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.coreui.Fahrwise
import de.obvevan.driverhud.location.CarProcedures

private val OK_GREEN = Fahrwise.OkGreen

/**
 * Anleitungen für Fahrzeugfunktionen und Wartung je Marke (siehe [CarProcedures]).
 * Es wird nichts automatisch geschrieben oder angeklickt — nur die Schritte werden angezeigt.
 */
@Composable
private fun CarFunctionsSection(obdCarMaker: String?) {
    var open by remember { mutableStateOf(false) }
    // Erkannte Marke zuerst vorauswählen, aber immer den ganzen Katalog wählbar lassen.
    val byMaker = remember(obdCarMaker) { CarProcedures.forMaker(obdCarMaker) }
    // Order is the detected brand first, then the universal entry, then the remaining catalog. The
    // universal entry is always added, so the list is never empty.
    val orderedBrands = remember(byMaker) {
        buildList {
            byMaker?.let { add(it) }
            add(CarProcedures.universal)
            // Skips the detected brand so it is not listed twice; it compares by key. With no
            // detection, byMaker?.key is null, so every brand passes.
            CarProcedures.brands.filter { it.key != byMaker?.key }.forEach { add(it) }
        }
    }
    // Safe because the list always holds the universal entry. Keyed on byMaker, so a newly
    // detected maker resets the selection to that brand.
    var brand by remember(byMaker) { mutableStateOf(orderedBrands.first()) }
    // Only one procedure is open at a time because it is tracked by title. Procedures sharing a
    // title would open and close together.
    var expandedTitle by remember { mutableStateOf<String?>(null) }

    // Sektion standardmäßig eingeklappt.
    Text(
        (if (open) "▾" else "▸") + " 🔧 Funktionen & Wartung (anleitbar)",
        modifier = Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 6.dp),
        color = MaterialTheme.colorScheme.primary,
        fontWeight = FontWeight.SemiBold,
        fontSize = 15.sp
    )
    // The state above is remembered before this return, so the chosen brand and the open procedure
    // survive collapsing the section.
    if (!open) return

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
        orderedBrands.forEach { b ->
            val active = b.key == brand.key
            // Picking a brand closes any open procedure, since a title from the old brand has no
            // meaning in the new one.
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
            Text(
                (if (isOpen) "▾ " else "▸ ") + proc.title,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp
            )
            if (isOpen) {
                Spacer(Modifier.height(6.dp))
                // Steps are shown numbered from 1, e.g. index 0 prints "1. …".
                proc.steps.forEachIndexed { i, step ->
                    Text("${i + 1}. $step", color = MaterialTheme.colorScheme.onBackground, fontSize = 13.sp)
                    Spacer(Modifier.height(3.dp))
                }
                // An empty note also drops its spacer, so no gap is left.
                if (proc.note.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    Text(proc.note, color = MaterialTheme.colorScheme.secondary, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
    }

    Text(
        "Nur zurücksetzen, wenn die Wartung wirklich erledigt ist. Schritte können je Modell/Baujahr " +
            "abweichen, bei neueren Modellen oft nur über das Bordmenü — kein OBD-Schreibzugriff nötig.",
        color = MaterialTheme.colorScheme.secondary,
        fontSize = 11.sp
    )
}
