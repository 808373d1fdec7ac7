/*
 * Parses small CSV snippets into the speed-limit, hazard and one-way indexes and checks their
 * geometric lookups. These are plain JUnit tests with no Android classes. csv() strips the
 * indentation of the raw strings so they read like file content.
 */
package de.obvevan.driverhud.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IndexesTest {
    private fun csv(text: String) = text.trimIndent().byteInputStream()

    @Test
    fun speedLimitIndexReturnsNearestLimitWithin50mAndSkipsBadLines() {
        val index = SpeedLimitIndex.parse(csv("""
            lat;lon;kmh
            50.110922;8.682127;50
            50.111100;8.682127;30
            50.11;8.68;1000
            50.082300;8.249300;100
        """))
        // Four data lines, minus the 1000 km/h line, leave 3 entries. The header line is not
        // counted.
        assertEquals(3, index.size)
        // 50.110950 is about 3 m from the first point and about 17 m from the second, so the 50
        // km/h point wins.
        assertEquals(50, index.lookupKmh(50.110950, 8.682127))
        assertEquals(30, index.lookupKmh(50.111090, 8.682127))
        // About 1 km from every point, so nothing lies within 50 m.
        assertNull(index.lookupKmh(50.1200, 8.6821))
    }

    @Test
    fun hazardIndexCountsOnlyPointsAheadInTheCorridor() {
        val index = HazardIndex.parse(csv("""
            50.110000,8.680000
            50.100000,8.680000
            50.1,8.68,extra
        """))
        // The line with a third field is rejected.
        assertEquals(2, index.size)
        // 0.002° north of the first point is ~223 m behind when heading north
        assertNull(index.nearestAheadM(50.112, 8.68, 0f))
        // Heading south, the point at 50.110 lies about 222 m ahead. The point at 50.100 lies
        // farther along the same line.
        assertEquals(222, index.nearestAheadM(50.112, 8.68, 180f))
        val hit = index.nearestAheadHit(50.108, 8.68, 0f)!!
        assertEquals(222, hit.distM)
        assertEquals(0.0, hit.relBearingDeg, 0.5)
        // 10° against 350° wraps across north and gives 20°, not 340°.
        assertEquals(20.0, HazardIndex.relativeBearing(10.0, 350.0), 1e-9)
    }

    @Test
    fun onewayIndexFlagsHeadingsAgainstTheNearestPoint() {
        val index = OnewayIndex.parse(csv("""
            50.113100;8.679800;90
            50.113100;8.679950;90
            50.2;8.6;400
        """))
        // The heading of 400 puts the third line out of range, so it is dropped.
        assertEquals(2, index.size)
        // Driving at 270° against a 90° one-way is flagged. At 100° the 10° difference is
        // accepted.
        assertTrue(index.wrongWay(50.113100, 8.679850, 270f))
        assertFalse(index.wrongWay(50.113100, 8.679850, 100f))
        assertFalse(index.wrongWay(50.113300, 8.679850, 270f)) // ~22 m away: no point decides
        assertEquals(20.0, OnewayIndex.angularDiff(350.0, 10.0), 1e-9)
    }
}
