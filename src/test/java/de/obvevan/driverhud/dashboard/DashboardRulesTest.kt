/*
 * Exercises the dashboard's rules and its SharedPreferences-backed stores directly, without going
 * through the UI. Robolectric supplies a real application Context and a fresh application for each
 * test, and the id and count assertions below depend on that. Covered here: preset and widget-id
 * consistency, layout persistence and parsing, row packing and list edits, custom and module tab
 * stores, trip-score history, records and badges, and the order and tolerance of drive notices.
 */
package de.obvevan.driverhud.dashboard

import android.content.Context
import de.obvevan.driverhud.location.DriveState
import de.obvevan.driverhud.location.ObdData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DashboardRulesTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a TripScoreStore.Entry where only the score, the brake count and the end time vary.
     * The third argument is the field that parse() fills as distanceKm.
     */
    private fun entry(score: Int, brakes: Int = 0, endMs: Long = 1_781_870_400_000L) =
        TripScoreStore.Entry(endMs, score, 5.0, 600, brakes, 0, 0)

    @Test
    fun everyPresetLayoutIdResolvesAndEveryPageIsKnown() {
        // These are the only page names a preset may list. A preset naming any other page fails
        // with its id as the message.
        val pages = setOf("Fahrt", "Sport", "Strecke", "Motor", "Motor 2", "Technik", "Service", "Zubehör")
        // Every preset layout plus the three defaults are checked. An unknown widget id anywhere
        // fails with that id as the message.
        val layouts = Presets.all.map { it.fahrtLayout } +
            listOf(WidgetRegistry.defaultFahrtLayout(), WidgetRegistry.defaultMotorLayout(), WidgetRegistry.defaultMotor2Layout())
        for (tile in layouts.flatten()) assertTrue(tile.widgetId, WidgetRegistry.byId(tile.widgetId) != null)
        for (p in Presets.all) assertTrue(p.id, pages.containsAll(p.pages))
        // The sizes of the byCategory groups must add up to the number of presets.
        assertEquals(Presets.all.size, Presets.byCategory().sumOf { it.second.size })
        assertTrue(Presets.byId("diagnose")!!.needsObd)
        assertFalse(Presets.byId("pendler")!!.needsObd)
    }

    @Test
    fun layoutStoreRoundTripsAndFallsBackOnBrokenData() {
        val tiles = listOf(PlacedTile("speed", TileSize.LARGE), PlacedTile("gps"))
        LayoutStore.save(ctx, "fahrt", true, tiles)
        assertEquals(tiles, LayoutStore.load(ctx, "fahrt", true))
        // The boolean selects a separate stored slot. Saving with true leaves the false slot
        // empty, so loading it gives null.
        assertNull(LayoutStore.load(ctx, "fahrt", false))
        // An unknown size name falls back to PlacedTile's default size instead of dropping the
        // tile.
        assertEquals(listOf(PlacedTile("x")), LayoutStore.parse("""[{"id":"x","size":"HUGE"}]"""))
        // This key is the slot that ("fahrt", true) reads. Unparseable JSON there makes load
        // return null, not throw.
        ctx.getSharedPreferences("driverhud_prefs", 0).edit().putString("layout_fahrt_l", "{broken").commit()
        assertNull(LayoutStore.load(ctx, "fahrt", true))
    }

    @Test
    fun layoutOpsPackRowsAndEdits() {
        val t = listOf(PlacedTile("a"), PlacedTile("b", TileSize.LARGE), PlacedTile("c"), PlacedTile("d"), PlacedTile("e"))
        // Trace with width 2: a fills one unit, and LARGE b does not fit beside it, so b starts a
        // row of its own. Then c and d share a row, and e is left alone. With width 4, a + b + c
        // fill one row. Both traces match LARGE taking two units.
        assertEquals(listOf(listOf("a"), listOf("b"), listOf("c", "d"), listOf("e")), LayoutOps.packRows(t, 2).map { r -> r.map { it.widgetId } })
        assertEquals(listOf(listOf("a", "b", "c"), listOf("d", "e")), LayoutOps.packRows(t, 4).map { r -> r.map { it.widgetId } })
        // Cycling a LARGE tile wraps around to SMALL.
        assertEquals(TileSize.SMALL, LayoutOps.cycleSize(t, 1)[1].size)
        assertEquals(listOf("b", "a"), LayoutOps.move(t.take(2), 0, 1).map { it.widgetId })
        // Adding an id that is already placed returns the list unchanged, so duplicates never
        // appear.
        assertEquals(t, LayoutOps.add(t, "a"))
        // available() keeps only the candidate ids that are not already placed.
        assertEquals(listOf("c"), LayoutOps.available(listOf("a", "c"), t.take(2)))
    }

    @Test
    fun customTabsGetFreshIdsCleanNamesAndLoseTheirLayouts() {
        val a = CustomTabsStore.add(ctx, "Eins")
        val b = CustomTabsStore.add(ctx, "Zwei|mit\nUmbruch und viel zu langem Namen")
        assertEquals(listOf("custom_1", "custom_2"), listOf(a.id, b.id))
        // The '|' and the line break become spaces, and the name is cut to 18 characters.
        assertEquals("Zwei mit Umbruch u", CustomTabsStore.tabs(ctx)[1].name)
        LayoutStore.save(ctx, a.id, false, listOf(PlacedTile("speed")))
        CustomTabsStore.remove(ctx, a.id)
        // After removal the tab's layout is gone. load gives an empty list here, not the null that
        // a slot never written returns.
        assertEquals(emptyList<PlacedTile>(), LayoutStore.load(ctx, a.id, false))
        // Ids keep counting up after a removal, so custom_1 is not reused. A blank name falls back
        // to the default name.
        assertEquals("custom_3", CustomTabsStore.add(ctx, " ").id)
        assertEquals("Mein Tab", CustomTabsStore.name(ctx, "custom_3"))
    }

    @Test
    fun modulesAreOffUntilEnabled() {
        // No module tab is enabled on a fresh install.
        assertTrue(ModuleTabsStore.enabled(ctx).isEmpty())
        ModuleTabsStore.setEnabled(ctx, "fahrstil", true)
        assertEquals(listOf("fahrstil"), ModuleTabsStore.enabled(ctx).map { it.id })
        ModuleTabsStore.setEnabled(ctx, "fahrstil", false)
        assertFalse(ModuleTabsStore.isEnabled(ctx, "fahrstil"))
    }

    @Test
    fun tripScoresKeepTheNewest60AndCountTheCalmStreak() {
        // This adds 61 entries scored 0 to 60. Only 60 are kept, newest first, so the entry scored
        // 0 is the one dropped.
        repeat(61) { TripScoreStore.add(ctx, entry(score = it)) }
        val e = TripScoreStore.entries(ctx)
        assertEquals(60, e.size)
        assertEquals(60, e.first().score)
        assertEquals(60, TripScoreStore.best(ctx))
        // The streak is counted from the front of the list: 90 and 80 count, and the 70 with a
        // brake ends it. The later 99 is not counted, which gives 2.
        assertEquals(2, TripScoreStore.calmStreak(listOf(entry(90), entry(80), entry(70, brakes = 1), entry(99))))
        // The comma decimal "3,5" parses as 3.5, and the malformed second line is skipped.
        assertEquals(listOf(3.5), TripScoreStore.parse("1|80|3,5|60|0|0|0\nbroken|x").map { it.distanceKm })
    }

    @Test
    fun recordsOnlyImproveAndBadgesFollowTheirThresholds() {
        assertTrue(RecordsStore.submit0100(ctx, 7_000))
        // A time equal to the record is not an improvement and returns false. A zero time is
        // rejected.
        assertFalse(RecordsStore.submit0100(ctx, 7_000))
        assertTrue(RecordsStore.submit0100(ctx, 6_500))
        assertFalse(RecordsStore.submitQuarter(ctx, 0))
        assertEquals(6_500, RecordsStore.best0100Ms(ctx))

        val seven = List(7) { entry(90) }
        // early_bird is removed before comparing, so the assertion holds whether or not that badge
        // is awarded.
        assertEquals(setOf("first_trip", "km_100", "score_90", "streak_5", "week_85"),
            Badges.evaluate(100.0, seven) - "early_bird")
        // 99.9 km and no trips earn nothing, which puts the km_100 threshold above 99.9.
        assertEquals(emptySet<String>(), Badges.evaluate(99.9, emptyList()))
    }

    @Test
    fun driveNoticesPutCriticalFirstAndKeepTheToleranceBand() {
        // 60 km/h in a 50 zone, low fuel and the MIL together give two CRITICAL notices ahead of
        // one WARN.
        val fast = DashData(drive = DriveState(speedKmh = 60, speedLimitKmh = 50, hasFix = true),
            obd = ObdData(fuelPct = 10, milOn = true))
        assertEquals(listOf(DriveNotices.Level.CRITICAL, DriveNotices.Level.CRITICAL, DriveNotices.Level.WARN),
            DriveNotices.build(fast).map { it.level })
        val slightly = DashData(drive = DriveState(speedKmh = 54, speedLimitKmh = 50, hasFix = true))
        assertEquals(listOf("Etwas über Limit (54 von 50)"), DriveNotices.build(slightly).map { it.text })
        // With a 10 % tolerance the threshold is 50 × 1.1 = 55, so 54 raises no notice.
        assertTrue(DriveNotices.build(slightly.copy(tempoTolerancePct = 10)).isEmpty())
    }
}
