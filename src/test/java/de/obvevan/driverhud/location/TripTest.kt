/*
 * Checks the trip helpers. These include the distance meter's anchor logic, the score meter's
 * brake hysteresis and overspeed share, a locale-independent track save and load, and day/night
 * detection by solar elevation. TrackRecorder and TrackComparison are global objects driven
 * through an injected clock.
 */
package de.obvevan.driverhud.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.file.Files
import java.util.Locale

class TripTest {
    @Test
    fun tripDistanceCountsDrivenStepsButNotJumpsOrStandstill() {
        val m = TripDistanceMeter()
        // The first fix only sets the anchor. 0.0001° of latitude is about 11.1 m.
        assertEquals(0.0, m.onFix(50.0, 8.0, 50), 0.0)
        assertEquals(11.1, m.onFix(50.0001, 8.0, 50), 0.1)
        assertEquals(0.0, m.onFix(50.0002, 8.0, 0), 0.0)      // standing: anchor kept
        // Measured from the kept anchor at 50.0001, the gap is 0.0002°, about 22.3 m.
        assertEquals(22.3, m.onFix(50.0003, 8.0, 40), 0.1)    // counted against the kept anchor
        assertEquals(0.0, m.onFix(50.01, 8.0, 60), 0.0)       // ~1 km jump re-anchors only
        assertEquals(11.1, m.onFix(50.0101, 8.0, 60), 0.1)
    }

    @Test
    fun tripScoreCountsEachHardBrakeOnceAndScoresOverspeed() {
        val m = TripScoreMeter()
        // Each update is 100 ms, judging by the 60 s noted for 600 updates. The first -0.4 reading
        // counts as a hard brake.
        repeat(600) { m.update(50, 50, 0f, 100) }          // 60 s within the limit
        m.update(50, 50, -0.4f, 100)
        m.update(50, 50, -0.4f, 100)                       // same brake, hysteresis holds
        m.update(50, 50, 0f, 100)
        // 703 updates give 70.3 s in all. 10 s over the limit is 14.2 %, reported as 14.
        repeat(100) { m.update(60, 50, 0f, 100) }          // over 50 × 1.1
        assertEquals(1, m.hardBrakes)
        // The minimum scorable distance lies between 0.4 km and 1 km.
        assertTrue(m.scorable(1.0))
        assertFalse(m.scorable(0.4))
        val r = m.result(1.0)
        // 1 event over 1 km costs 55 (cap); 10 s of 70.3 s over the limit costs 21
        assertEquals(14, r.overspeedPct)
        assertEquals(100 - 55 - 21, r.score)
    }

    @Test
    fun aTrackSavedOnAGermanDeviceLoadsBackWithItsFuel() {
        val locale = Locale.getDefault()
        // The German locale writes decimal commas, so this proves the save and load round trip
        // does not depend on locale. The default locale is JVM-wide, so it is restored in finally.
        Locale.setDefault(Locale.GERMANY)
        try {
            var t = 0L
            // A controllable clock gives samples exactly 5 s apart.
            TrackRecorder.clock = { t }
            TrackRecorder.start()
            for (lat in listOf(50.0, 50.001, 50.002)) { t += 5_000; TrackRecorder.addSample(lat, 8.0, 40, 7.2f) }
            val dir = Files.createTempDirectory("tracks").toFile()
            assertTrue(TrackRecorder.stopAndSave(dir, "Pendel"))
            // The first element of the single saved pair is passed to load, which must succeed.
            assertTrue(TrackComparison.load(TrackRecorder.savedTracks(dir).single().first))
            assertTrue(TrackComparison.state.value.hasFuel)
        } finally { Locale.setDefault(locale) }
    }

    @Test
    fun sunCalcTellsNoonFromMidnightInFrankfurt() {
        val noon = 1781870400000L         // 2026-06-19 12:00 UTC
        assertFalse(SunCalc.isNight(noon, 50.11, 8.68))
        // Twelve hours earlier is midnight UTC, which is night at this position.
        assertTrue(SunCalc.isNight(noon - 12 * 3_600_000L, 50.11, 8.68))
        assertTrue(SunCalc.solarElevationDeg(noon, 50.11, 8.68) > 55.0)
    }
}
