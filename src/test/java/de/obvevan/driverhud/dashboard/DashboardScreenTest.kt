/*
 * Drives the composed DashboardScreen through the Ui helper. Each test applies a preset, hosts the
 * screen with a fixed GPS state and optional OBD data, clicks controls by their visible text, and
 * then checks both the texts on screen and what the stores hold. Store reads straight after clicks
 * show that edits are persisted immediately. Tab labels carry "○" when inactive and "●" when
 * active.
 */
package de.obvevan.driverhud.dashboard

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import de.obvevan.driverhud.ParkStore
import de.obvevan.driverhud.Ui
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.ObdCommands
import de.obvevan.driverhud.location.ObdData
import de.obvevan.driverhud.location.ObdStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DashboardScreenTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * A fixed fix at exactly the speed limit. The "50" and "90°" texts in the first test come from
     * these values.
     */
    private val drive = DriveState(
        speedKmh = 50, headingDeg = 90f, accuracyM = 5f, hasFix = true,
        latDeg = 50.11, lonDeg = 8.68, speedLimitKmh = 50, satellitesUsed = 9,
    )

    private fun show(presetId: String, obd: ObdData = ObdData()) {
        // The preset is stored before hosting, so the screen reads it on first composition.
        // obdAvailable follows obd.connected.
        PresetStore.apply(ctx, Presets.byId(presetId)!!)
        Ui.host { DashboardScreen(drive, hasLocationPermission = true, obd = obd, obdAvailable = obd.connected) }
        Ui.click("Schließen") // the startup look picker
    }

    @Test
    fun fahrtGridShowsItsWidgetsAndSavesEdits() {
        show("pendler")
        assertTrue(Ui.texts().containsAll(listOf("50", "km/h", "km · max 0 · Ø 0", "90°")))
        Ui.click("✎ Anpassen")
        Ui.touch("✕") // the first tile, speed, goes: the page's "✓ Fertig" lies clear of its buttons
        // Removing the first tile, speed, leaves the rest of the preset's layout in order.
        assertEquals(listOf("limitsign", "trip", "heading", "clock"), LayoutStore.load(ctx, "fahrt", false)!!.map { it.widgetId })
        Ui.click("⤢") // the last tile, the clock, grows
        // "⤢" moved the clock from its default size to WIDE.
        assertEquals(PlacedTile("clock", TileSize.WIDE), LayoutStore.load(ctx, "fahrt", false)!!.last())
        Ui.click("✕")
        assertEquals(listOf("limitsign", "trip", "heading"), LayoutStore.load(ctx, "fahrt", false)!!.map { it.widgetId })
        Ui.click("↺ Standard wiederherstellen")
        // Restoring writes the default layout into the slot rather than clearing it, so load
        // returns the layout and not null.
        assertEquals(WidgetRegistry.defaultFahrtLayout(), LayoutStore.load(ctx, "fahrt", false))
    }

    @Test
    fun customTabIsCreatedRenamedAndDeleted() {
        show("klarsicht")
        // "○ ＋" opens the sheet where custom tabs and modules are added.
        Ui.click("○ ＋")
        Ui.click("+ Eigener Tab")
        Ui.type("Rennstrecke")
        Ui.click("OK")
        assertEquals(listOf("Rennstrecke"), CustomTabsStore.tabs(ctx).map { it.name })
        assertTrue("● Rennstrecke" in Ui.texts())
        Ui.click("GPS") // a fresh tab opens in edit mode with the widget bar
        assertTrue("GPS gut" in Ui.texts())
        // The tap on the widget bar is stored at once under the new tab's id, custom_1.
        assertEquals(listOf(PlacedTile("gps")), LayoutStore.load(ctx, "custom_1", false))
        Ui.click("✎ Umbenennen")
        Ui.type("Bahn")
        Ui.click("OK")
        assertEquals(listOf("Bahn"), CustomTabsStore.tabs(ctx).map { it.name })
        Ui.click("🗑 Tab löschen")
        assertTrue(CustomTabsStore.tabs(ctx).isEmpty())
        // Deleting the tab also removes its label from the tab row.
        assertFalse(Ui.texts().any { "Bahn" in it })
    }

    @Test
    fun fahrstilModuleTogglesOnAsATab() {
        show("klarsicht")
        Ui.click("○ ＋")
        // The first toggleable node on the sheet is used as the module switch. Its click action is
        // invoked directly, and Ui.idle() lets the screen recompose.
        val switch = Ui.nodes().first { SemanticsProperties.ToggleableState in it.config }
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        Ui.idle()
        assertTrue(ModuleTabsStore.isEnabled(ctx, "fahrstil"))
        // Enabling the module adds both its tab and its badge entry.
        assertTrue(Ui.texts().containsAll(listOf("● Fahrstil", "🏅 Fahrstil")))
    }

    @Test
    fun technikPageAsksForADtcRead() {
        // Connected OBD data makes the diagnosis tabs usable. Technik is reached by way of the
        // Motor tab.
        show("diagnose", ObdData(connected = true, status = ObdStatus.CONNECTED, rpm = 900))
        Ui.click("○ Motor")
        Ui.click("○ Technik")
        Ui.click("Fehlerspeicher auslesen")
        // The button only sets a request flag. The test then plays the engine's part by posting a
        // result.
        assertTrue(ObdCommands.readRequested)
        assertTrue("Lese Fehlerspeicher …" in Ui.texts())
        ObdCommands.setResult(listOf("P0301"))
        // The posted code is shown with its plain-language description.
        assertTrue("Zylinder 1 – Zündaussetzer" in Ui.texts())
    }

    @Test
    fun streckePageSavesTheParkSpotAndShowsTheWayBack() {
        show("pendler")
        Ui.click("○ Strecke")
        Ui.click("Parkplatz hier merken")
        assertNotNull(ParkStore.last(ctx))
        // Distance 0 m and 0 min, because the spot was saved at the current fix moments before.
        // The texts are passed as the message for diagnosis.
        assertTrue(Ui.texts().toString(), "Zum Auto: 0 m N · vor 0 min" in Ui.texts())
    }
}
