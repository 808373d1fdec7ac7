/*
 * Hosts single Compose screens in a bare ComponentActivity through Ui.host and drives them by
 * their texts. It checks that clicks reach the right preference or callback. Callbacks append to
 * calls, and JUnit builds a new instance for each test, so each test sees only its own entries.
 */
package de.obvevan.driverhud

import android.content.Context
import de.obvevan.driverhud.dashboard.ScoreHistoryScreen
import de.obvevan.driverhud.dashboard.TripScoreStore
import de.obvevan.driverhud.location.DriftMeter
import de.obvevan.driverhud.location.LapTimer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()

    @Test
    fun menuSwitchesReachTheirPrefs() {
        Ui.host {
            // Only the theme callback, the tolerance callback next to the value 5 and the close
            // callback at the end record into calls. The other arguments are no-ops or fixed
            // values.
            MenuScreen(
                ThemePrefs.Mode.AUTO, { calls += "theme $it" }, {}, {}, 5, { calls += "tol $it" },
                true, {}, true, {}, 80, {}, true, {}, true, {}, {}, 0, {}, false, {}, {}, {},
                {}, {}, {}, {}, {}, {}, { calls += "close" },
            )
        }
        // The label carries two leading spaces and is matched with them; the click expands the
        // section.
        Ui.click("  Hinweisanzeigen")
        Ui.click("Einbahnstraße")
        // Only the clicked kind's visual switch changes.
        assertFalse(WarnPrefs.visualOn(ctx, WarnPrefs.Kind.EINBAHN))
        assertTrue(WarnPrefs.visualOn(ctx, WarnPrefs.Kind.TEMPO))
        Ui.click("  Hinweisanzeigen") // collapse
        Ui.click("  Hinweistöne")
        Ui.click("Motor")
        assertFalse(WarnPrefs.soundOn(ctx, WarnPrefs.Kind.MOTOR))
        Ui.click("Notruf-SMS bei Aufprall")
        assertTrue(EmergencyPrefs.isEnabled(ctx))
        Ui.type("+49 170 1234567")
        // Ui.type writes into the last text field on screen, and the stored number must match it
        // unchanged.
        assertEquals("+49 170 1234567", EmergencyPrefs.number(ctx))
        Ui.click("Nacht")
        Ui.click("Zurück")
        // The switches write prefs directly, so only the theme choice and close reach calls.
        assertEquals(listOf("theme NIGHT", "close"), calls)
    }

    @Test
    fun driftBoxShowsLiveValuesAndSetsTheGate() {
        val lap = LapTimer.State(armed = true, lapCount = 2, currentLapMs = 65_400, bestLapMs = 61_000, lastLapMs = 63_000)
        Ui.host {
            DriftBoxScreen(lap, DriftMeter.State(slipDeg = 24.0, drifting = true, peakDeg = 31.0, score = 42), true,
                "0–100 6.8s", { calls += "gate" }, { calls += "reset" }, { calls += "close" })
        }
        // The shown values are slip and peak in degrees, the score, the drifting label and the lap
        // count.
        assertTrue(Ui.texts().containsAll(listOf("24°", "31°", "42", "Driftet …", "2")))
        Ui.click("Start/Ziel neu setzen")
        Ui.click("Reset")
        assertEquals(listOf("gate", "reset"), calls)
    }

    @Test
    fun signLexiconSearchNarrowsTheList() {
        Ui.host { SignLexiconScreen {} }
        val all = Ui.texts().count { it.startsWith("Zeichen ") }
        Ui.type("kreis")
        val found = Ui.texts().count { it.startsWith("Zeichen ") }
        // The search must leave at least one but not all signs, and exactly as many as the lexicon
        // itself matches for the query.
        assertTrue("$found of $all", found in 1 until all)
        assertEquals(SignLexicon.all.count { it.matches("kreis") }, found)
    }

    @Test
    fun attributionCardOpensItsLink() {
        Ui.host { AttributionScreen({ calls += it }, {}) }
        Ui.click("© OpenStreetMap-Mitwirkende")
        // Clicking the card hands its link to the callback.
        assertEquals(listOf("https://www.openstreetmap.org/copyright"), calls)
    }

    @Test
    fun scoreHistoryListsStoredTrips() {
        // The stored entry with score 87 must show in the list.
        TripScoreStore.add(ctx, TripScoreStore.Entry(1_781_870_400_000L, 87, 12.3, 900, 0, 0, 0))
        Ui.host { ScoreHistoryScreen { calls += "close" } }
        assertTrue(Ui.texts().toString(), Ui.texts().any { "87" in it })
        Ui.click("Schließen")
        assertEquals(listOf("close"), calls)
    }

    @Test
    fun logScreenListsTripsAndExportsTheRoute() {
        val log = File(ctx.getExternalFilesDir(null), "drive_log.csv")
        // 21 rows a second apart, each moving north by 0.0001°.
        log.writeText("ms;speed_kmh;limit_kmh;over10;heading_deg;acc_m;fix;lat;lon\n" +
            (0..20).joinToString("\n") { "${1_781_870_400_000L + it * 1000};50;50;0;0;5;1;${50.11 + it * 0.0001};8.68" })
        Ui.host { LogScreen { calls += "close" } }
        assertTrue(Ui.texts().toString(), Ui.texts().any { it.endsWith("max 50 km/h") })
        Ui.click("GPX exportieren")
        // The first point prints as 50.11 and 8.68, without trailing zeros.
        assertTrue(File(ctx.getExternalFilesDir(null), "route.gpx").readText().contains("<trkpt lat=\"50.11\" lon=\"8.68\"/>"))
        Ui.click("Schließen")
        assertEquals(listOf("close"), calls)
    }

    @Test
    fun shopLinksGoOut() {
        Ui.host { ShopPage { calls += it } }
        assertTrue("OBDLink CX · Bluetooth 5.1 (STN)" in Ui.texts())
        Ui.click("Ansehen")
        // As in MainActivityTest, click takes the last Ansehen, which belongs to the last
        // accessory.
        assertEquals(listOf(Accessories.all.last().url), calls)
    }
}
