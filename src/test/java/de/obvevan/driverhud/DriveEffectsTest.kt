/*
 * Calls the HUD's sync functions for limit, hazard, one-way, proximity, fuel and voltage effects
 * directly against a live MainActivity. It checks the tones recorded by Robolectric's
 * ToneGenerator shadow and the phrases recorded by the TextToSpeech shadow. Each function gets its
 * memory as mutableStateOf holders, so a test feeds a sequence of DriveState or ObdData values and
 * checks which cues repeat and which stay silent. Setup applies the default preset, marks
 * onboarding done and starts German speech. Teardown destroys the activity and runs the looper
 * out.
 */
package de.obvevan.driverhud

import android.app.Application
import android.media.ToneGenerator
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateOf
import de.obvevan.driverhud.dashboard.PresetStore
import de.obvevan.driverhud.dashboard.Presets
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.HazardIndex
import de.obvevan.driverhud.location.ObdData
import de.obvevan.driverhud.location.OnewayIndex
import de.obvevan.driverhud.location.ProximityAlert
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class DriveEffectsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Shadow of the TextToSpeech created last, read again on every access.
     */
    private val tts get() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    @Before
    fun launch() {
        PresetStore.apply(app, Presets.default)
        PresetStore.markOnboarded(app)
        // German must be registered as available before the activity builds its TextToSpeech.
        // onInit(SUCCESS) is then delivered by hand to finish the engine's start.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMANY)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // Cleared after setup, so tones played while the activity starts are not counted.
        ShadowToneGenerator.reset()
    }

    @After
    fun close() {
        // Tears down in lifecycle order and runs the queued work, so pending effects do not reach
        // the next test.
        controller.pause().stop().destroy()
        Ui.idle()
    }

    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }
    private val beep = ToneGenerator.TONE_PROP_BEEP
    private val beep2 = ToneGenerator.TONE_PROP_BEEP2

    @Test
    fun limitCueStartsAboveTheToleranceAndRepeatsOnlyForANewLimit() = runBlocking {
        val lastCue = mutableStateOf(0L)
        val lastLimit = mutableStateOf(0L)
        fun at(speed: Int, limit: Int) = runBlocking { limitSync(DriveState(speedKmh = speed, speedLimitKmh = limit), activity, lastCue, lastLimit) }
        // 52 ≤ 50 × 1.05 = 52.5, so no tone.
        at(52, 50)                 // within +5 %
        assertEquals(emptyList<Int>(), tones())
        // 53 > 52.5 gives the plain beep. The next call has the same limit within the repeat time
        // and stays silent.
        at(53, 50)
        at(60, 50)                 // same limit, too soon
        assertEquals(listOf(beep), tones())
        at(60, 30)                 // a new limit cues at once, urgent above +10 %
        // 60 > 30 × 1.1 = 33, so the new limit gives beep2 at once.
        assertEquals(listOf(beep, beep2), tones())
        FeatureFlags.setTempoTolerancePct(app, 10)
        // With a 10 % tolerance, 33 is far below the new limit of 80, so the count stays at 2.
        at(33, 80)
        assertEquals(2, tones().size)
    }

    @Test
    fun hazardBeepsOncePerCloserBand() = runBlocking {
        val band = mutableStateOf(0)
        // The five distances before null give only two tones. 300 is farther than 200 and can beep
        // only because the null in between cleared band.
        for (d in listOf(600, 450, 400, 240, 200, null, 300)) hazardSync(DriveState(hazardDistanceM = d), activity, band)
        assertEquals(listOf(beep, beep2, beep), tones())
        WarnPrefs.setSoundOn(app, WarnPrefs.Kind.GEFAHR, false)
        // With hazard sound switched off, a closer distance adds no tone.
        hazardSync(DriveState(hazardDistanceM = 100), activity, band)
        assertEquals(3, tones().size)
    }

    @Test
    fun wrongWayNeedsMovementAndWarnsOncePerPause() = runBlocking {
        // Two points of a one-way street on latitude 50.1131, both with direction 90°; the fixes
        // below drive at 270°, against it.
        val index = mutableStateOf<OnewayIndex?>(OnewayIndex.parse("50.113100;8.679800;90\n50.113100;8.679950;90".byteInputStream()))
        val lastAt = mutableStateOf(0L)
        val warned = mutableStateOf(false)
        val against = DriveState(speedKmh = 3, headingDeg = 270f, latDeg = 50.1131, lonDeg = 8.67985)
        // At 3 km/h no warning is raised.
        onewaySync(against, activity, index, lastAt, warned)
        assertFalse(warned.value)
        onewaySync(against.copy(speedKmh = 30), activity, index, lastAt, warned)
        // Two fixes against the street give a single beep2 and a single spoken phrase.
        onewaySync(against.copy(speedKmh = 31), activity, index, lastAt, warned)
        assertTrue(warned.value)
        assertEquals(listOf(beep2), tones())
        assertEquals(listOf("Achtung, falsche Richtung"), tts.spokenTextList)
        // A heading of 95°, a few degrees off the street's 90°, clears the warning.
        onewaySync(against.copy(speedKmh = 30, headingDeg = 95f), activity, index, lastAt, warned)
        assertFalse(warned.value)
    }

    @Test
    fun crossingAndRoundaboutAreAnnouncedWithTheirSide() = runBlocking {
        val crossings = mutableStateOf<HazardIndex?>(HazardIndex.parse("50.1005,8.6794".byteInputStream()))
        val roundabouts = mutableStateOf<HazardIndex?>(HazardIndex.parse("50.1015,8.6800".byteInputStream()))
        val drive = DriveState(speedKmh = 40, headingDeg = 0f, latDeg = 50.1, lonDeg = 8.68)
        // Driving north from 50.1, 8.68, the roundabout lies 0.0015° ahead, about 167 m. The
        // crossing is 0.0005° ahead and 0.0006° of longitude to the west, about 56 m ahead and 43
        // m to the left, hence the left phrase.
        proximitySync(drive, activity, ProximityAlert(200, 280, 10_000L, 20), ProximityAlert(100, 170, 8_000L, 25), roundabouts, crossings)
        assertEquals(listOf(activity.getString(R.string.warn_roundabout), activity.getString(R.string.warn_crossing_left)), tts.spokenTextList)
    }

    @Test
    fun fuelIsSaidOnceUntilRefilledAndLowBatteryBeepsThrottled() = runBlocking {
        val warned = mutableStateOf(false)
        val low = mutableStateOf(false)
        fun fuel(pct: Int) = runBlocking { fuelSync(activity, warned, mutableStateOf(ObdData(connected = true, fuelPct = pct)), low) }
        // 10 warns, 9 stays silent, 50 counts as a refill and 12 warns again, so two phrases.
        fuel(10); fuel(9); fuel(50); fuel(12)
        assertEquals(List(2) { activity.getString(R.string.warn_fuel_low) }, tts.spokenTextList)
        assertTrue(low.value)

        val lastVolt = mutableStateOf(0L)
        val lowVoltage = mutableStateOf(false)
        val weak = mutableStateOf(ObdData(connected = true, voltage = 11.4f))
        voltageSync(activity, weak, lastVolt, lowVoltage)
        // The second call at the same 11.4 V is throttled through lastVolt, so there is one beep2.
        voltageSync(activity, weak, lastVolt, lowVoltage)
        assertEquals(listOf(beep2), tones())
        assertTrue(lowVoltage.value)
        // 12.6 V clears the low-voltage flag.
        voltageSync(activity, mutableStateOf(ObdData(connected = true, voltage = 12.6f)), lastVolt, lowVoltage)
        assertFalse(lowVoltage.value)
    }
}
