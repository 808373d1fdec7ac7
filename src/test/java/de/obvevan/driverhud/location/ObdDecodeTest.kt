/*
 * Unit checks of the OBD decoders: VIN assembly from mode-09 replies and maker lookup, DTC
 * parsing, readiness monitors, PID formulas, mode-09 ASCII fields, the adapter-name check and the
 * maker-to-procedure mapping. Robolectric is used only because BleObdEngine needs an application
 * Context.
 */
package de.obvevan.driverhud.location

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ObdDecodeTest {
    @Test
    fun vinFromMultiFrameReplyAndItsMaker() {
        // These are the same frames the Elm327 responder sends in BleObdEngineTest, ending with
        // the prompt.
        val vin = ObdVin.parseVin("014\r0: 49 02 01 57 41 55\r1: 5A 5A 5A 38 4B 5A 41\r2: 41 31 32 33 34 35 36\r\r>")
        assertEquals("WAUZZZ8KZAA123456", vin)
        assertEquals("Audi", ObdVin.decodeMaker(vin!!))
        assertNull(ObdVin.parseVin("NO DATA"))
        // older protocols: every line repeats the echo and a line counter
        val lines = listOf("00 00 00 57", "41 55 5A 5A", "5A 38 4B 5A", "41 41 31 32", "33 34 35 36")
        // Five lines, each with the "49 02 0n" prefix, carry 20 data bytes. The three leading
        // zeros are padding, leaving the 17 VIN characters.
        assertEquals(vin, ObdVin.parseVin(lines.mapIndexed { i, l -> "49 02 0${i + 1} $l" }.joinToString("\r")))
    }

    @Test
    fun storedCodesAreDecodedWithoutPaddingOrRepeats() {
        // The trailing zero pairs are padding and yield no code.
        assertEquals(listOf("P0133", "P0301"), ObdDtc.parse("43 01 33 03 01 00 00"))
        // The "SEARCHING..." line is skipped, and the repeated code pair is listed only once.
        assertEquals(listOf("C0123", "B1234", "U0100"), ObdDtc.parse("SEARCHING...\r43 41 23 92 34 C1 00 41 23"))
        assertEquals(listOf("P0133", "P0301"), ObdDtc.parse("43 01 33 00 00 00 00\r43 03 01 00 00 00 00"))  // two control units
        assertEquals(emptyList<String>(), ObdDtc.parse("NO DATA"))
        // The mode, PID and frame bytes are stripped, leaving only the data bytes.
        assertEquals(listOf(0x1A, 0xF8), ObdDtc.freezeBytes("42 0C 00 1A F8").toList())
    }

    @Test
    fun readinessSplitsSparkAndDieselMonitors() {
        val spark = Readiness.parse(intArrayOf(0x81, 0x07, 0x65, 0x04))!!
        assertFalse(spark.compressionIgnition)
        // A spark-ignition engine reports 11 monitors and a diesel 9. Fewer than four bytes give
        // null.
        assertEquals(11, spark.monitors.size)
        val notReady = spark.monitors.filter { it.supported && !it.ready }.map { it.name }
        assertEquals(1, notReady.size)
        val diesel = Readiness.parse(intArrayOf(0x00, 0x08, 0x00, 0x00))!!
        assertTrue(diesel.compressionIgnition)
        assertEquals(9, diesel.monitors.size)
        assertNull(Readiness.parse(intArrayOf(1, 2, 3)))
    }

    @Test
    fun pidDecodersAndAdapterNames() {
        assertEquals(5.0f, ObdPids.fuelRateLh(0x00, 0x64))
        // Base 0 means the four bytes describe PIDs 0x01 to 0x20, one bit per PID.
        assertEquals(setOf(0x01, 0x0C, 0x20), ObdPids.parseSupported(0, intArrayOf(0x80, 0x10, 0x00, 0x01)))
        assertEquals(6.0f, ObdPids.timingAdvance(0x8C))
        // The two frames are joined and the zero padding is dropped.
        assertEquals("ABC123", ObdPids.parseMode09Ascii("49 04 01 41 42 43 31\r49 04 02 32 33 00 00", ObdPids.CALID))
        val engine = BleObdEngine(org.robolectric.RuntimeEnvironment.getApplication())
        // A known adapter name is accepted. Other device names and null are not.
        assertTrue(engine.isObdName("Vgate iCar Pro"))
        assertFalse(engine.isObdName("Kopfhörer"))
        assertFalse(engine.isObdName(null))
    }

    @Test
    fun carProceduresMapDecodedMakersToTheirBrand() {
        // Maker strings with suffixes or diacritics still map to their key. Unknown makers and
        // null give no match.
        assertEquals("vag", CarProcedures.forMaker("Audi (RS)")?.key)
        assertEquals("vag", CarProcedures.forMaker("Škoda")?.key)
        assertEquals("bmw", CarProcedures.forMaker("BMW M")?.key)
        assertNull(CarProcedures.forMaker("Tesla"))
        assertNull(CarProcedures.forMaker(null))
        assertTrue(CarProcedures.universal.procedures.isNotEmpty())
    }
}
