/*
 * Compose screens for user-defined dashboard tabs: a tile grid page for one tab, a page that
 * creates tabs and switches module pages on or off, and a shared name dialog. CustomGridPage loads
 * a tile layout from LayoutStore for each tab and orientation, holds it in Compose state and
 * writes every change back through its local update function. Renaming goes through NameDialog,
 * and the new name is handed to the caller through onRename. AddTabPage reads module flags from
 * ModuleTabsStore while composing and bumps a counter after each switch so the rows are rebuilt.
 */
package de.obvevan.driverhud.dashboard

import android.content.res.Configuration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun CustomGridPage(
    tab: CustomTabsStore.CustomTab,
    data: DashData,
    onRename: (String) -> Unit,
    onDelete: () -> Unit
) {
    val context = LocalContext.current
    val landscape = LocalConfiguration.current.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
    // Keyed on orientation and tab id, so portrait and landscape keep separate layouts and
    // rotating loads the other one. A null result from LayoutStore becomes an empty list.
    val tiles = remember(landscape, tab.id) {
        mutableStateOf(LayoutStore.load(context, tab.id, landscape) ?: emptyList())
    }
    // Frischer Tab => direkt im Anpassen-Modus, damit man ihn befuellen kann.
    val editing = remember(tab.id) { mutableStateOf(tiles.value.isEmpty()) }
    val showRename = remember { mutableStateOf(false) }

    // Sets the state first so the grid redraws, then saves under the same tab id and orientation
    // the tiles were loaded with.
    fun update(nt: List<PlacedTile>) {
        tiles.value = nt
        LayoutStore.save(context, tab.id, landscape, nt)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                tab.name,
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(start = 12.dp, top = 4.dp)
            )
            // The empty hint only shows outside edit mode. While editing, the grid is shown even
            // when empty so the AddTileBar below can fill it.
            if (tiles.value.isEmpty() && !editing.value) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        "Leerer Tab — oben rechts auf Anpassen, dann + Funktion, um ihn zu füllen.",
                        color = MaterialTheme.colorScheme.secondary,
                        fontSize = 14.sp
                    )
                }
            } else {
                // Four columns in landscape and two in portrait, matching the separate layouts
                // loaded per orientation.
                DashGrid(
                    tiles = tiles.value,
                    data = data,
                    columns = if (landscape) 4 else 2,
                    editing = editing.value,
                    onTilesChange = { nt -> update(nt) },
                    modifier = Modifier.weight(1f)
                )
            }
            if (editing.value) {
                // New tiles are built from the current list by LayoutOps.add and then saved
                // through update.
                AddTileBar(tiles.value) { name ->
                    update(LayoutOps.add(tiles.value, name))
                }
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Text("✎ Umbenennen", color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { showRename.value = true })
                    // Deletion is passed straight to the caller, with no confirmation step here.
                    Text("🗑 Tab löschen", color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                        modifier = Modifier.clickable { onDelete() })
                }
            }
        }
        // Placed after the Column inside the Box, so it is drawn over the top-right corner of the
        // grid.
        EditToggle(
            editing = editing.value,
            modifier = Modifier.align(Alignment.TopEnd),
            onToggle = { editing.value = !editing.value }
        )
    }

    // The dialog only reports the new name. The heading keeps showing tab.name until the caller
    // passes in a renamed tab.
    if (showRename.value) {
        NameDialog(
            title = "Tab umbenennen",
            initial = tab.name,
            onConfirm = {
                onRename(it)
                showRename.value = false
            },
            onDismiss = { showRename.value = false }
        )
    }
}

@Composable
fun AddTabPage(onCreate: () -> Unit, onToggled: () -> Unit = {}) {
    val context = LocalContext.current
    Box(Modifier.fillMaxSize().padding(16.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Builds the size explicitly; this equals 44.sp.
            Text("➕", fontSize = androidx.compose.ui.unit.TextUnit(44f, androidx.compose.ui.unit.TextUnitType.Sp))
            Text(
                "Neuen Tab hinzufügen",
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 6.dp, bottom = 10.dp)
            )
            Button(onClick = onCreate) { Text("+ Eigener Tab") }
            Text(
                "Eigene Seite anlegen, benennen und mit Funktionen füllen.",
                color = MaterialTheme.colorScheme.secondary,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 10.dp)
            )
            // Module mit eigener Seite - hier ein-/ausschaltbar.
            if (ModuleRegistry.all.isNotEmpty()) {
                Text(
                    "MODULE",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 22.dp, bottom = 4.dp)
                )
                // Zaehler, damit die Zeilen nach dem Umschalten neu aufgebaut werden.
                val mtick = remember { mutableStateOf(0) }
                // ModuleTabsStore.isEnabled is a plain read, not observable state. Including mtick
                // in the key means every row is rebuilt after a toggle and reads the stored flag
                // again.
                ModuleRegistry.all.forEach { mod ->
                    key(mod.id, mtick.value) {
                        val enabled = ModuleTabsStore.isEnabled(context, mod.id)
                        // The remembered lambda lives inside the key block, so it is created again
                        // after each tick.
                        val toggle = remember(context, mod, onToggled) {
                            { on: Boolean ->
                                ModuleTabsStore.setEnabled(context, mod.id, on)
                                // The counter is bumped before onToggled, so this page rebuilds
                                // its rows even if the caller does nothing.
                                mtick.value++
                                onToggled()
                            }
                        }
                        ModuleToggleRow(mod, enabled, toggle)
                    }
                }
            }
        }
    }
}

@Composable
fun NameDialog(
    title: String,
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // Unkeyed remember: initial is only read on first composition, so a later change to initial
    // does not reset the field.
    val text = remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onConfirm(text.value) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Abbrechen") } },
        title = { Text(title) },
        text = {
            OutlinedTextField(
                value = text.value,
                onValueChange = { if (it.length <= 18) text.value = it },
                label = { Text("Name (max. 18 Zeichen)") },
                singleLine = true
            )
        }
    )
}
