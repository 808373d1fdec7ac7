/*
 * Exercises the app's background jobs under Robolectric. DriveHub enriches fixes with speed limit,
 * hazard distance and trip distance, and the log service writes them to drive_log.csv. It also
 * covers log rotation, logbook and GPX export from that log, the parked-car store, the emergency
 * SMS path and the HuReminder phases. Fixes go into DriveHub's private onFix by reflection. Tests
 * that wait on background work poll with waitFor instead of sleeping a fixed time. Files are read
 * from the app's external files dir through ext.
 */
package de.obvevan.driverhud

import android.Manifest
import android.app.Application
import android.content.Intent
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.HuReminder
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the external files dir is looked up on every use; the !! fails the test if
     * Robolectric reports none.
     */
    private val ext get() = app.getExternalFilesDir(null)!!

    private fun waitFor(what: String, check: () -> Boolean) {
        // Polls every 20 ms for up to 10 s. Inside the loop the two-argument check(...) resolves
        // to Kotlin's stdlib check, not the no-argument lambda parameter, so a timeout throws
        // IllegalStateException carrying what.
        val until = System.currentTimeMillis() + 10_000
        while (!check()) { check(System.currentTimeMillis() < until) { "timed out: $what" }; Thread.sleep(20) }
    }

    /** The fused client has no host here; fixes go in where LocationEngine hands them over. */
    private fun fix(s: DriveState) =
        DriveHub::class.java.getDeclaredMethod("onFix", DriveState::class.java).apply { isAccessible = true }.invoke(DriveHub, s)

    @Test
    fun driveHubEnrichesFixesAndTheLogServiceWritesThem() {
        Robolectric.buildService(DriveLogService::class.java).create().startCommand(0, 1)
        // The indexes fill asynchronously, so the fixes are sent only once both flows are
        // non-null; a fix sent earlier would find no limit or hazard.
        waitFor("indexes") { DriveHub.limitIndex.value != null && DriveHub.hazardIndex.value != null }
        // DriveHub is a process-wide object and tripM keeps adding up across tests, so only the
        // difference from this baseline is checked.
        val start = DriveHub.tripM.value
        fix(DriveState(speedKmh = 50, headingDeg = 0f, hasFix = true, latDeg = 50.110922, lonDeg = 8.682127))
        fix(DriveState(speedKmh = 50, headingDeg = 0f, hasFix = true, latDeg = 50.111022, lonDeg = 8.682127))
        val s = DriveHub.state.value
        assertEquals(50, s.speedKmh)
        assertEquals(50, s.speedLimitKmh)               // maxspeed_hessen.csv
        assertEquals(516, s.hazardDistanceM)            // hazards_hessen.csv, ahead to the north
        // The two fixes differ by 0.0001° of latitude, at about 111,000 m per degree: 0.0001 ×
        // 111,000 ≈ 11.1 m.
        assertEquals(11.1, DriveHub.tripM.value - start, 0.1)
        val log = File(ext, "drive_log.csv")
        // the collector may skip the first fix (the state is conflated), never the last one
        waitFor("the last fix in the log") { log.exists() && log.readLines().last().split(";").getOrNull(12) == "516" }
        val row = log.readLines().last().split(";")
        // Columns 1 to 4 of this row must read 50, 50, 0, 0. Column 7 must be the latitude of the
        // last fix with six decimals.
        assertEquals(listOf("50", "50", "0", "0"), row.subList(1, 5))
        assertEquals("50.111022", row[7])
    }

    @Test
    fun driveLogRotatesPast20MiB() {
        val f = File(ext, "drive_log.csv")
        // Pads the log to one byte past the limit without writing content, so the next append has
        // to rotate first.
        RandomAccessFile(f, "rw").use { it.setLength(DriveLogger.MAX_BYTES + 1) }
        DriveLogger.forFile(f).append("1;2;3")
        // The full file is moved aside to drive_log_prev.csv at its exact length. The new file
        // gets the header and then the row: 2 lines.
        assertEquals(DriveLogger.MAX_BYTES + 1, File(ext, "drive_log_prev.csv").length())
        assertEquals(2, f.readLines().size)
        assertTrue(f.readLines()[0].startsWith("ms;speed_kmh;"))
    }

    @Test
    fun logbookAndRouteAreExportedFromTheDriveLog() {
        // Two runs of 31 rows each, with rows 10 s apart. The second run starts 9,600,000 ms after
        // the first, and the count of 2 trips rests on that gap. Each row has fix 1, and the first
        // run steps latitude, the second longitude, by 0.001° per row.
        val rows = (0..30).map { "${1_781_870_400_000L + it * 10_000};60;;0;;;1;${50.11 + it * 0.001};8.68" } +
            (0..30).map { "${1_781_880_000_000L + it * 10_000};40;;0;;;1;50.2;${8.6 + it * 0.001}" }
        File(ext, "drive_log.csv").writeText("header\n" + rows.joinToString("\n"))
        assertEquals(2, LogbookExport.tripCount(app))
        assertTrue(LogbookExport.exportAndShare(app, "Geschäft"))
        // The file name drops the umlaut of the purpose, while the CSV content keeps it.
        val csv = File(ext, "fahrtenbuch_Geschft.csv").readText()
        assertTrue(csv, csv.contains("Geschäft"))
        // The export starts a chooser wrapping a text/csv send intent.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        val gpx = File(RouteExport.exportGpx(app)!!).readText()
        // Every one of the 62 rows becomes a track point.
        assertEquals(62, Regex("<trkpt ").findAll(gpx).count())
    }

    @Test
    fun parkStoreSavesSharesAndTellsTheWay() {
        // With nothing saved, infoTo gives null and share returns false.
        assertNull(ParkStore.infoTo(app, 50.0, 8.0))
        assertFalse(ParkStore.share(app))
        ParkStore.save(app, 50.1109, 8.6821, System.currentTimeMillis() - 12 * 60_000)
        // Without a current position only the age is given.
        assertEquals("vor 12 min", ParkStore.infoTo(app, null, null))
        // Seen from 50.1139, the spot lies 0.003° of latitude to the south: 0.003 × 111,200 ≈ 334
        // m, printed with the letter S before the age.
        assertEquals("334 m S · vor 12 min", ParkStore.infoTo(app, 50.1139, 8.6821))
        assertTrue(ParkStore.share(app))
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("query=50.1109,8.6821"))
        assertTrue(ParkStore.navigate(app))
        // navigate opens a geo: URI for the spot, labelled with the URL-encoded name.
        assertEquals("geo:50.1109,8.6821?q=50.1109,8.6821(Mein%20Auto)", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun emergencySendsAnSmsOnlyWhenArmed() {
        // The alert is off by default, so nothing is sent and false comes back.
        assertFalse(Emergency.sendAlert(app, true, 50.11, 8.68))
        EmergencyPrefs.setEnabled(app, true)
        EmergencyPrefs.setNumber(app, " +49 170 1234567 ")
        // without SEND_SMS the SMS app opens prefilled
        assertFalse(Emergency.sendAlert(app, true, 50.11, 8.68))
        // The stored number is trimmed at both ends but keeps its inner spaces.
        assertEquals("smsto:+49 170 1234567", shadowOf(app).nextStartedActivity.dataString)
        // this host has no SMS service behind divideMessage: a failed direct send falls back too
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS)
        assertFalse(Emergency.sendAlert(app, false, null, null))
        val compose = shadowOf(app).nextStartedActivity
        assertEquals("smsto:+49 170 1234567", compose.dataString)
        // With false as second argument and no coordinates, the body reads as manually triggered
        // with the position unknown.
        assertTrue(compose.getStringExtra("sms_body")!!.endsWith("manuell ausgelöst. Standort: Position unbekannt"))
    }

    @Test
    fun tuvReminderMovesThroughItsPhasesOncePerPhase() {
        val today = HuPrefs.todayEpochDay()
        assertNull(HuPrefs.status(app))
        // Days until expiry map to phases: 61 → NONE, 60 → REMIND_2M, 14 and 0 → REMIND_2W, −1 →
        // OVERDUE. So 60 and 14 each already fall in the nearer phase, and only negative days are
        // overdue.
        fun phaseAt(days: Long) = HuReminder.status(today + days, today).phase
        assertEquals(listOf(HuReminder.Phase.NONE, HuReminder.Phase.REMIND_2M, HuReminder.Phase.REMIND_2W, HuReminder.Phase.REMIND_2W, HuReminder.Phase.OVERDUE),
            listOf(61L, 60L, 14L, 0L, -1L).map(::phaseAt))
        HuPrefs.setLastPhase(app, HuReminder.Phase.REMIND_2W)
        // shouldNotify is false for the phase already notified and true for a later one.
        assertFalse(HuReminder.shouldNotify(HuReminder.Phase.REMIND_2W, HuPrefs.lastPhase(app)))
        assertTrue(HuReminder.shouldNotify(HuReminder.Phase.OVERDUE, HuPrefs.lastPhase(app)))
        HuPrefs.setExpiry(app, 2, 2024)
        assertEquals(HuReminder.Phase.OVERDUE, HuPrefs.status(app)!!.phase)
        assertEquals(HuReminder.Phase.NONE, HuPrefs.lastPhase(app)) // a new expiry starts over
        val tz = java.util.TimeZone.getDefault()
        // The default time zone is process-wide, so it is set only for the conversion and restored
        // in finally. epochDayOf must give the last day of the month, here the leap day.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"))
        try { assertEquals(java.time.LocalDate.of(2024, 2, 29).toEpochDay(), HuPrefs.epochDayOf(2, 2024)) }
        finally { java.util.TimeZone.setDefault(tz) }
    }
}
