/*
 * Runs the OBD engine against a scripted ELM327 over both transports. The first is a Classic
 * Bluetooth RFCOMM socket answered by a background thread. The second is a BLE GATT link whose
 * callbacks the test calls by hand. Both paths share the Elm327 responder, so its record of sent
 * commands shows what the engine asked for. ObdCommands and ObdExtended hold global state and
 * request flags, and tearDown resets ObdCommands after each test so nothing leaks into the next
 * one.
 */
package de.obvevan.driverhud.location

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import java.time.Duration
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A small ELM327: the replies of a petrol car with two stored codes. */
internal class Elm327 {
    /**
     * Synchronized because, on the SPP path, the responder thread appends while the test thread
     * reads.
     */
    val sent = java.util.Collections.synchronizedList(mutableListOf<String>())

    /**
     * Records each command and returns a canned body. An unlisted AT command gets "OK", and any
     * other command gets "NO DATA", which the engine sees as an absent value.
     */
    fun reply(command: String): String {
        sent += command
        // The 0100, 0120 and 0140 replies are the supported-PID windows. The final assertion of
        // the SPP test relies on them to keep 015E and 0160 from being asked.
        val body = when (command) {
            "ATZ" -> "ELM327 v1.5"
            "ATRV" -> "12.6V"
            "0100" -> "41 00 BE 3F A8 13"
            "0120" -> "41 20 80 01 80 01"
            "0140" -> "41 40 C0 00 00 10"
            "010C" -> "41 0C 1A F8"
            "010D" -> "41 0D 32"
            "0105" -> "41 05 7B"
            "0110" -> "41 10 01 F4"
            "0101" -> "41 01 81 07 65 04"
            "0902" -> "014\r0: 49 02 01 57 41 55\r1: 5A 5A 5A 38 4B 5A 41\r2: 41 31 32 33 34 35 36\r"
            "03" -> "43 01 33 03 01 00 00"
            "04" -> "44"
            "020C00" -> "42 0C 00 1A F8"
            "22F40C" -> "62 F4 0C 1A F8"
            else -> if (command.startsWith("AT")) "OK" else "NO DATA"
        }
        // Each reply ends with the ELM327 '>' prompt, which marks the end of a response.
        return "$body\r\r>"
    }
}

@RunWith(RobolectricTestRunner::class)
class BleObdEngineTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * The shadowed adapter, whose enabled flag the tests switch on and off.
     */
    private val adapter: BluetoothAdapter = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val elm = Elm327()

    /**
     * A device with a fixed address and the name set on its shadow. Both transport tests connect
     * to it.
     */
    private fun obdDevice(): BluetoothDevice = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("OBDII") }

    /**
     * Bluetooth is on by default. Only the NO_ADAPTER test turns it off.
     */
    @Before fun setUp() { shadowOf(adapter).setEnabled(true) }

    @After fun tearDown() { ObdCommands.setResult(emptyList()); ObdCommands.readRequested = false; ObdCommands.clearRequested = false }

    @Test
    fun noAdapterWhenBluetoothIsOff() {
        shadowOf(adapter).setEnabled(false)
        val got = mutableListOf<ObdData>()
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        // With Bluetooth off, the flow emits a single NO_ADAPTER value. Idling the main looper
        // runs the collector, and the scope is cancelled so collection stops.
        BleObdEngine(ctx).data().onEach { got += it }.launchIn(scope)
        shadowOf(Looper.getMainLooper()).idle()
        scope.cancel()
        assertEquals(listOf(ObdData(false, ObdStatus.NO_ADAPTER)), got)
    }

    @Test
    fun sppPathDecodesLiveValuesAndServesDtcReadAndClear() = runBlocking {
        val engine = BleObdEngine(ctx)
        // sppJob stores the opened socket here. The responder polls every 5 ms until it appears,
        // then serves that socket's streams.
        val socket = Ref.ObjectRef<BluetoothSocket?>()
        // The adapter side of the RFCOMM link: answers each command line after its '\r'.
        val responder = Thread {
            while (socket.element == null) Thread.sleep(5)
            val sock = shadowOf(socket.element)
            val line = StringBuilder()
            runCatching {
                while (true) {
                    val c = sock.outputStreamSink.read()
                    if (c < 0) break
                    // A '\r' ends a command line. The reply is written and flushed at once so the
                    // engine's read returns.
                    if (c.toChar() == '\r') {
                        sock.inputStreamFeeder.write(elm.reply(line.toString()).toByteArray()); sock.inputStreamFeeder.flush()
                        line.clear()
                    } else line.append(c.toChar())
                }
            }
        }.apply { isDaemon = true; start() }
        // All three requests are queued before connecting, so the first polling pass performs the
        // clear, the DTC read and the extended read. The pack names one ECU, MOTOR at 7E0, with
        // one PID, F40C.
        ObdCommands.requestClear()
        ObdCommands.requestRead()
        ObdExtended.requestRead(VehiclePack.parse("key=demo\nname=Demo\n[ecu]\nMOTOR;7E0\n[pid]\nMOTOR;F40C;Drehzahl;1/min;2;0.25;0")!!)
        val scope = CoroutineScope(Dispatchers.IO)
        // Every ObdData value that sppJob emits arrives on out.
        val out = scope.produce { sppJob(this, engine, obdDevice(), this, socket) }
        val data = withTimeout(20_000) {
            var d: ObdData
            // Samples are drained until one has rpm, the DTC read has finished and the extended
            // read is done. The 20 s timeout turns a hang into a failure.
            do d = out.receive() while (d.rpm == null || ObdCommands.state.value.reading || !ObdExtended.state.value.hasRead)
            d
        }
        scope.cancel(); responder.interrupt()
        assertEquals(ObdStatus.CONNECTED, data.status)
        assertEquals(1726, data.rpm)
        assertEquals(50, data.speedKmh)
        assertEquals(83, data.coolantC)
        assertEquals(12.6f, data.voltage)
        assertEquals("WAUZZZ8KZAA123456", data.vin)
        assertEquals("Audi", data.vinMaker)
        assertEquals(true, data.milOn)
        assertEquals(1, data.milDtcCount)
        assertEquals(1.64f, data.fuelRateLh!!, 0.01f)       // from 5.00 g/s MAF
        // "04" is sent only because requestClear was queued.
        assertTrue("04" in elm.sent)
        assertEquals(listOf("P0133", "P0301"), ObdCommands.state.value.dtcs)
        // The freeze value comes from the 020C00 reply, formatted with its unit.
        assertEquals("1726 1/min", ObdCommands.state.value.freeze)
        assertEquals(listOf(ObdExtended.ExtValue("MOTOR", "Drehzahl", "1726", "1/min")), ObdExtended.state.value.values)
        // The responder ignores the ATSH header, so the per-ECU read sees the same 03 reply and
        // yields the same two codes.
        assertEquals(listOf("P0133", "P0301"), ObdExtended.state.value.ecuDtcs.single().codes)
        assertTrue("ATSH7E0" in elm.sent)
        // PIDs that the ECU does not list are not asked for; the windows stop at 0x40
        assertTrue("015E" !in elm.sent && "0160" !in elm.sent && "0120" in elm.sent)
    }

    @Test
    fun lePathConnectsOverGattAndPolls() {
        val dev = obdDevice()
        // The scan result lets the engine's LE scan find the device. After one idle pass the
        // engine is CONNECTING and has opened exactly one GATT, which single() checks.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(dev, null, -60, 0L))
        val got = mutableListOf<ObdData>()
        val scope = CoroutineScope(Dispatchers.Main.immediate)
        BleObdEngine(ctx).data().onEach { got += it }.launchIn(scope)
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        assertEquals(ObdStatus.CONNECTING, got.last().status)

        val gatt = shadowOf(dev).bluetoothGatts.single()
        // A service with a notify characteristic that carries the CCCD descriptor, plus a write
        // characteristic. The callbacks then run in GATT order: connect, discover services,
        // confirm the descriptor write.
        val service = BluetoothGattService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), 0)
        val notify = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(BleObdEngine.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        val write = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        service.addCharacteristic(notify); service.addCharacteristic(write)
        shadowOf(gatt).addDiscoverableService(service)
        val cb = shadowOf(gatt).gattCallback
        cb.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)
        cb.onServicesDiscovered(gatt, 0)
        cb.onDescriptorWrite(gatt, notify.getDescriptor(BleObdEngine.CCCD), 0)

        var seen: ByteArray? = null
        // The pump loop advances the looper by 20 ms, for at most 40 s of simulated time. If the
        // write characteristic holds a different array than the one last answered, it replies
        // through onCharacteristicChanged. trim() drops the command's trailing '\r'. Once a sample
        // has rpm, return@repeat skips the remaining iterations.
        repeat(2000) {
            if (got.any { it.rpm != null }) return@repeat
            looper.idleFor(Duration.ofMillis(20))
            @Suppress("DEPRECATION") val w = write.value
            if (w != null && w !== seen) {
                seen = w
                cb.onCharacteristicChanged(gatt, notify, elm.reply(String(w).trim()).toByteArray())
            }
        }
        scope.cancel()
        val data = got.first { it.rpm != null }
        assertEquals(ObdStatus.CONNECTED, data.status)
        assertEquals(1726, data.rpm)
        assertEquals(50, data.speedKmh)
        assertTrue("ATZ" in elm.sent)
    }
}
