package de.obvevan.driverhud.dashboard

import android.content.res.Configuration
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.obvevan.driverhud.location.DriveState

@Composable
private fun FahrtPage(
    drive: DriveState,
    speedLimitKmh: Int?,
    deviceIdOk: Boolean,
    minimap: Int,
    layoutKey: String,
    minimapHeading: Double,
    minimapSpeedLimitKmh: Int,
    minimapZoom: Int,
    cellDp: Int = 100,
    gapDp: Int = 100,
) {
    val ctx = LocalContext.current
    val orientation = LocalConfiguration.current.orientation
    val landscape = orientation == Configuration.ORIENTATION_LANDSCAPE
    val d = DashData(
        drive = drive,
        speedLimitKmh = speedLimitKmh, deviceIdOk = deviceIdOk,
        minimap = minimap, minimapHeading = minimapHeading,
        minimapSpeedLimitKmh = minimapSpeedLimitKmh,
        minimapZoom = minimapZoom,
        cellDp = cellDp, gapDp = gapDp,
    )
    // Layout wird pro Orientierung gespeichert (Portrait: 2 Spalten, Landscape: 4 Spalten).
    var layout by remember(layoutKey, landscape) {
        // Keyed on layoutKey and orientation, so rotating reloads that orientation's saved layout;
        // when nothing is stored, load yields null and the default layout is used.
        mutableStateOf(LayoutStore.load(ctx, "fahrt", landscape)
            ?: WidgetRegistry.defaultFahrtLayout())
    }
    var edit by remember { mutableStateOf(false) }

    // Übernimmt das neue Layout und speichert es sofort.
    fun update(list: List<PlacedTile>) {
        layout = list
        // Saves under the current orientation, so portrait and landscape edits never overwrite
        // each other.
        LayoutStore.save(ctx, "fahrt", landscape, list)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
               horizontalAlignment = Alignment.Start) {
            // weight(1f) gives the grid only the space left over, keeping the reset text below it
            // visible in edit mode.
            DashGrid(
                layout = layout,
                data = d,
                maxColumns = if (landscape) 4 else 2,
                editMode = edit,
                onLayoutChange = { list -> update(list) },
                modifier = Modifier.weight(1f),
            )
            if (edit) {
                Text(
                    text = "↺ Standard wiederherstellen",
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable {
                            // Goes through update, so the reset is also saved and survives a
                            // reload.
                            update(WidgetRegistry.defaultFahrtLayout())
                        }
                        .padding(8.dp),
                )
            }
        }
        // Declared after the Column so it draws above the grid in the top-end corner.
        EditToggle(
            active = edit,
            onToggle = { edit = !edit },
            modifier = Modifier.align(Alignment.TopEnd),
        )
    }
}
