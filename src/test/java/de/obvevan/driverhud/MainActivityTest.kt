/*
 * Launches MainActivity under Robolectric and checks the HUD end to end. It covers onboarding, the
 * limit and wrong-way reactions to fixes, the menu, the trip-end card, parked-car saving and
 * hazard reports. Screens are read and clicked through Ui's semantics helpers. Each fix goes into
 * DriveHub's private onFix by reflection, followed by a looper run. DriveHub lives for the whole
 * process, so setup first grants location and parks it at a standstill away from every index
 * point.
 */
package de.obvevan.driverhud

import android.Manifest
import android.app.Application
import android.content.Intent
import android.media.ToneGenerator
import de.obvevan.driverhud.dashboard.Badges
import de.obvevan.driverhud.dashboard.PresetStore
import de.obvevan.driverhud.dashboard.Presets
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.TripScoreResult
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Set by launch; the ?. calls in teardown cover a test that fails before launching.
     */
    private var controller: ActivityController<MainActivity>? = null

    /** Ends the activity's effects and runs what they left queued, so the next test's Compose starts clean. */
    @After
    fun closeActivity() {
        controller?.pause()?.stop()?.destroy()
        Ui.idle()
    }

    /**
     * The controller is recorded before setup, so an activity whose start throws is still torn
     * down.
     */
    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    @Before
    fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Cleared so tones from an earlier test do not satisfy this test's assertions.
        ShadowToneGenerator.reset()
        // DriveHub lives for the process: each test starts from a standstill away from every index point.
        fix(DriveState(hasFix = true, latDeg = 50.2, lonDeg = 8.6))
    }

    /** Onboarded start: the HUD after the splash and the startup look picker. */
    private fun startHud(): MainActivity {
        PresetStore.apply(app, Presets.default)
        PresetStore.markOnboarded(app)
        val activity = launch()
        Ui.idle(3_000)
        Ui.click("Schließen")
        return activity
    }

    /** The fused client has no host here; fixes go in where LocationEngine hands them to DriveHub. */
    private fun fix(s: DriveState) {
        DriveHub::class.java.getDeclaredMethod("onFix", DriveState::class.java).apply { isAccessible = true }.invoke(DriveHub, s)
        Ui.idle()
    }

    @Test
    fun firstRunPicksAPresetThenShowsTheHud() {
        launch()
        // A fresh install shows the welcome screen. Picking Klarsicht stores it as the active
        // preset and marks onboarding done.
        assertTrue("Willkommen bei Fahrwise" in Ui.texts())
        Ui.click("Klarsicht")
        assertTrue(PresetStore.isOnboarded(app))
        assertEquals("klarsicht", PresetStore.activeId(app))
        Ui.idle(3_000)
        // The message lists all texts, so a failure shows what was on screen.
        assertTrue(Ui.texts().toString(), Ui.texts().containsAll(listOf("km/h", "⚙ Menü", "● Fahrt")))
    }

    @Test
    fun aFixOverTheLimitMakesTheUrgentLimitCue() {
        startHud()
        // This is the same point as in the log test, where the limit is 50. 80 is above 50 × 1.1 =
        // 55, so the urgent beep2 plays and both numbers appear.
        fix(DriveState(speedKmh = 80, headingDeg = 90f, accuracyM = 5f, hasFix = true, latDeg = 50.110922, lonDeg = 8.682127))
        assertTrue(ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_PROP_BEEP2 })
        assertTrue(Ui.texts().containsAll(listOf("80", "50")))
    }

    @Test
    fun aWrongWayHeadingOnAOneWayStreetShowsTheBanner() {
        startHud()
        // A heading of 270° on a one-way street whose direction is 90°. Turning to 90° at the next
        // point clears the banner.
        fix(DriveState(speedKmh = 30, headingDeg = 270f, accuracyM = 5f, hasFix = true, latDeg = 50.113100, lonDeg = 8.679850))
        assertTrue(Ui.texts().toString(), "⚠  FALSCHE RICHTUNG" in Ui.texts())
        fix(DriveState(speedKmh = 30, headingDeg = 90f, accuracyM = 5f, hasFix = true, latDeg = 50.113100, lonDeg = 8.679900))
        assertFalse("⚠  FALSCHE RICHTUNG" in Ui.texts())
    }

    @Test
    fun theMenuOpensFromTheTabBarAndAToggleSticks() {
        startHud()
        Ui.click("⚙ Menü")
        Ui.click("Ansagen")
        // Voice defaults to on, as RulesTest checks, so one click on Ansagen turns it off.
        assertFalse(VoicePrefs.isEnabled(app))
        Ui.click("Zurück")
        assertTrue("⚙ Menü" in Ui.texts())
        Ui.click("⚙ Menü")
        // A merged row gives its texts in order: label, description, state. The switch must now
        // read AUS.
        assertTrue(Ui.nodes().any { n -> with(Ui) { n.texts() } == listOf("Ansagen", "Gesprochene Hinweise", "AUS") })
        Ui.click("Zubehör-Shop")
        Ui.click("Ansehen")
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        // Several cards say Ansehen, and click takes the last one, hence the URL of the last
        // accessory.
        assertEquals(Accessories.all.last().url, view.dataString)
    }

    @Test
    fun aFinishedTripShowsTheTripEndCard() {
        startHud()
        @Suppress("UNCHECKED_CAST")
        val ends = DriveHub::class.java.getDeclaredField("_tripEnds").apply { isAccessible = true }.get(DriveHub) as MutableSharedFlow<DriveHub.TripEnd>
        ends.tryEmit(DriveHub.TripEnd(TripScoreResult(91, 0, 0, 0, 12.4, 900), 3, true, listOf(Badges.byId("score_90")!!)))
        Ui.idle()
        val texts = Ui.texts()
        // The badge score_90 must render as Sanftmeister next to the score.
        assertTrue(texts.toString(), texts.any { "91" in it } && texts.any { "Sanftmeister" in it })
    }

    @Test
    fun theCarSpotIsSavedOnceWhereTheCarStopsAfterADrive() {
        startHud()
        val ctx = DriveHub.appCtx!! // DriveHub keeps the first test's application for the process
        ParkStore.clear(ctx)
        fix(DriveState(hasFix = true, latDeg = 50.3, lonDeg = 8.6))
        // Standing without having driven saves nothing.
        assertNull("standing before any drive", ParkStore.last(ctx))
        fix(DriveState(speedKmh = 40, hasFix = true, latDeg = 50.301, lonDeg = 8.6))
        fix(DriveState(speedKmh = 10, hasFix = true, latDeg = 50.302, lonDeg = 8.6))
        fix(DriveState(hasFix = true, latDeg = 50.302, lonDeg = 8.6)) // stopped, position repeated
        // The spot is saved at the stop that follows movement.
        assertEquals(50.302, ParkStore.last(ctx)!!.lat, 0.0)
        fix(DriveState(hasFix = true, latDeg = 50.303, lonDeg = 8.6)) // walked away, standing
        // Standing fixes after the save do not move it.
        assertEquals(50.302, ParkStore.last(ctx)!!.lat, 0.0)
        ParkStore.clear(ctx)
        fix(DriveState(hasFix = true, latDeg = 50.304, lonDeg = 8.6))
        assertNull("a removed spot stays removed until the next drive", ParkStore.last(ctx))
        fix(DriveState(speedKmh = 40, hasFix = true, latDeg = 50.305, lonDeg = 8.6))
        fix(DriveState(hasFix = true, latDeg = 50.306, lonDeg = 8.6)) // stopped, position wandering
        // After a new drive the stopping fix is saved, even though it is 0.001° from the last
        // moving one.
        assertEquals(50.306, ParkStore.last(ctx)!!.lat, 0.0)
    }

    @Test
    fun aRepeatHazardReportAtTheSamePlaceIsSavedAgain() {
        val activity = startHud()
        val file = File(activity.filesDir, "hazard_reports.csv")
        // The file is deleted each round, so the second report at the same place must write it
        // again rather than be dropped.
        repeat(2) {
            file.delete()
            Ui.click("⚙ Menü")
            Ui.click("Gefahrenstelle hier melden")
            assertEquals("Gefahrenstelle gemeldet", ShadowToast.getTextOfLatestToast())
            assertTrue(file.exists())
            Ui.click("Zurück")
        }
    }
}
