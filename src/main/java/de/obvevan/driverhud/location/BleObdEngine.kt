/*
 * Connects to an ELM327-style OBD-II adapter over Bluetooth and turns its replies into a flow of
 * ObdData. data() picks the transport: a bonded classic device whose name matches the adapter
 * hints gets a job on the IO dispatcher, otherwise an LE scan feeds GATT callbacks and a polling
 * job. runSpp connects a classic socket, initialises the adapter with AT commands and then loops
 * pollOnce, handleDtcCommands and handleExtendedCommands over sppCmd. Those three methods take the
 * command as a function parameter, so they do not depend on the transport. The supported PIDs and
 * the vehicle identity are engine fields: they are reset when a collection starts and filled on
 * the first answered poll cycle, so concurrent collections share them.
 */
package de.obvevan.driverhud.location

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@SuppressLint("MissingPermission")
class BleObdEngine(context: Context) : ObdEngine {
    /**
     * The vehicle identity (calibration ID, CVN, ECU name and the VIN further down) and capCount
     * are filled once per collection in pollOnce. They are then copied into every ObdData.
     */
    private var calId: String? = null
    /**
     * Counts the supported PIDs except multiples of 0x20, which only mark that the next 0x20
     * window may be queried; e.g. {0x0C, 0x0D, 0x20, 0x2F} gives 3.
     */
    private var capCount: Int? = null
    private var cvn: String? = null
    private var ecuName: String? = null
    private var fullCount: Int = 0
    /**
     * Once channel 1 has connected, later channel-1 failures are rethrown in runSpp instead of
     * falling back to the SDP lookup. It is volatile because successive connects may run on
     * different IO threads.
     */
    @Volatile
    private var sppChannel1Works: Boolean = false
    /**
     * Stays false until the supported-PID scan gets an answer, and pollOnce retries the scan each
     * cycle while it is false. data() resets it together with supPids.
     */
    private var staticRead: Boolean = false
    private var vin: String? = null

    internal val appCtx: Context = context.applicationContext
    private val btManager = appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    internal val adapter: BluetoothAdapter? = btManager?.adapter
    private val gearEst = GearEstimator()
    /**
     * Empty means the list is not known yet, so pollOnce asks for every PID instead of skipping
     * any.
     */
    private var supPids: List<Int> = emptyList()

    /**
     * A bonded classic adapter with an OBD name is read over SPP; otherwise an LE scan finds the
     * adapter and the GATT link is polled. Everything is closed when the collector stops.
     */
    override fun data(): Flow<ObdData> = callbackFlow {
        val bt = adapter
        if (bt == null || !bt.isEnabled) {
            trySend(ObdData(false, ObdStatus.NO_ADAPTER))
            // callbackFlow must suspend in awaitClose before returning, so NO_ADAPTER stays the
            // flow's only value until the collector cancels.
            awaitClose { }
            return@callbackFlow
        }
        // Vehicle data is read again for each collection.
        staticRead = false; supPids = emptyList()
        // Mutable holders shared with the callbacks and jobs below and read again in awaitClose,
        // so teardown closes whatever socket or GATT connection exists at that moment.
        val closing = Ref.BooleanRef()
        val socket = Ref.ObjectRef<BluetoothSocket?>()
        val gatt = Ref.ObjectRef<BluetoothGatt?>()
        val scanner = bt.bluetoothLeScanner
        var scanCb: BleObdScanCallback? = null
        // Only the first bonded device whose name matches NAME_HINTS is used, and a bonded adapter
        // is preferred over scanning.
        val bonded = try {
            bt.bondedDevices.orEmpty().firstOrNull { isObdName(it.name) }
        } catch (e: SecurityException) {
            // Without the Bluetooth permissions no adapter can be reached; a grant starts a new flow.
            trySend(ObdData(false, ObdStatus.NO_ADAPTER))
            awaitClose { }
            return@callbackFlow
        }
        if (bonded != null) {
            // Runs on the IO dispatcher, which is meant for blocking calls; socket is passed in so
            // that awaitClose can see the job's socket.
            launch(Dispatchers.IO) { sppJob(this, this@BleObdEngine, bonded, this@callbackFlow, socket) }
        } else if (scanner == null) {
            trySend(ObdData(false, ObdStatus.NO_ADAPTER))
        } else {
            // These holders go to both the GATT callback and the polling job, which therefore
            // share one characteristic, one awaited reply, one ready signal and one notification
            // buffer.
            val writeChar = Ref.ObjectRef<BluetoothGattCharacteristic?>()
            val pending = Ref.ObjectRef<CompletableDeferred<String>?>()
            val bleDev = Ref.ObjectRef<BluetoothDevice?>()
            val reinitNeeded = Ref.BooleanRef()
            val ready = CompletableDeferred<Boolean>()
            val notifyBuf = StringBuilder()
            val gattCb = BleObdGattCallback(ready, gatt, writeChar, this, bleDev, closing, reinitNeeded,
                this@BleObdEngine, notifyBuf, pending)
            scanCb = BleObdScanCallback(this@BleObdEngine, scanner, bleDev, this, gatt, gattCb)
            // SEARCHING is sent before the scan starts, so the collector sees a status at once.
            trySend(ObdData(false, ObdStatus.SEARCHING))
            scanner.startScan(scanCb)
            launch {
                BleObdEngineJob(this@callbackFlow, reinitNeeded, this@BleObdEngine, gatt, ready, writeChar,
                    pending, notifyBuf)(this)
            }
        }
        // Teardown when the collector stops. closing is set first, and the GATT callback holds the
        // same flag. Each close step is wrapped in runCatching, so one failure does not skip the
        // next.
        awaitClose {
            closing.element = true
            scanCb?.let { cb -> runCatching { scanner?.stopScan(cb) } }
            gatt.element?.let { g -> runCatching { g.disconnect(); g.close() } }
            runCatching { socket.element?.close() }
        }
    }

    /** Verbindung mit harter Frist; danach Fallback SDP-UUID. */
    internal suspend fun runSpp(
        scope: CoroutineScope,
        dev: BluetoothDevice,
        onSocket: (BluetoothSocket) -> Unit,
        send: (ObdData) -> Unit,
    ) {
        /** Kanal 1 per Reflection auf [BluetoothDevice.createRfcommSocket], ohne SDP-Abfrage. */
        fun channel1Socket(d: BluetoothDevice): BluetoothSocket? =
            d.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                .invoke(d, 1) as BluetoothSocket?

        var socket: BluetoothSocket? = null
        try {
            send(ObdData(false, ObdStatus.CONNECTING))
            // Discovery is cancelled before connecting because a running discovery slows RFCOMM
            // connects; errors here are ignored.
            try { adapter?.cancelDiscovery() } catch (_: Exception) {}

            try {
                Log.i(TAG, "SPP verbinde (Kanal 1) …")
                // The socket goes to onSocket before connect, so its holder can close it and abort
                // a blocking connect from another thread.
                socket = channel1Socket(dev)
                onSocket(socket!!)
                connectWithTimeout(socket!!, 8_000L)
                sppChannel1Works = true
            } catch (firstError: Exception) {
                // Falls back only until channel 1 has worked once; after that a failure here
                // counts as a lost link and goes to the outer catch.
                if (sppChannel1Works) throw firstError
                Log.w(TAG, "Kanal 1 fehlgeschlagen — Fallback UUID/SDP", firstError)
                try { socket?.close() } catch (_: Exception) {}
                // Second try: an RFCOMM socket found through an SDP lookup of the SPP UUID, with
                // the same 8 s limit. A failure here also ends in the outer catch.
                socket = dev.createRfcommSocketToServiceRecord(SPP_UUID)
                onSocket(socket!!)
                Log.i(TAG, "SPP verbinde (UUID) …")
                connectWithTimeout(socket!!, 8_000L)
            }

            val s = socket!!
            val ins = s.inputStream
            val outs = s.outputStream
            Log.i(TAG, "SPP verbunden — ELM327 init")

            // ELM327 init: ATZ resets the adapter (longer wait), then echo, linefeeds and headers
            // are switched off and automatic protocol selection is set. 0100 makes the adapter
            // search for the protocol, hence its 4 s wait; replies are not checked.
            sppCmd(outs, ins, "ATZ", 4000)
            delay(200)
            sppCmd(outs, ins, "ATE0"); sppCmd(outs, ins, "ATL0"); sppCmd(outs, ins, "ATH0")
            sppCmd(outs, ins, "ATSP0")
            sppCmd(outs, ins, "0100", 4000)
            Log.i(TAG, "ELM327 bereit (SPP) — Polling")

            // lastData carries values forward, so fast ticks keep the slow values, including
            // voltage, from the last slow tick.
            var lastData = ObdData(true, ObdStatus.CONNECTED)
            var tick = 0
            var consecutiveNoData = 0
            while (scope.isActive) {
                // tick % 4 == 0 makes ticks 0, 4, 8 … slow ones. Both command functions are the
                // same sppCmd here.
                val data = pollOnce(lastData, tick % 4 == 0,
                    { cmd, wait -> sppCmd(outs, ins, cmd, wait) },
                    { cmd, wait -> sppCmd(outs, ins, cmd, wait) })
                tick++; lastData = data
                // A cycle is empty only if rpm, speed and voltage are all null, and empty cycles
                // are not sent. Voltage is carried over from the last slow tick, so a stored
                // voltage keeps fast ticks from counting as empty. After three empty cycles in a
                // row the loop ends with SEARCHING, and finally closes the socket.
                if (data.rpm == null && data.speedKmh == null && data.voltage == null) {
                    consecutiveNoData++
                    if (consecutiveNoData >= 3) {
                        Log.w(TAG, "OBD ohne Antwort — Neuverbindung")
                        send(ObdData(false, ObdStatus.SEARCHING))
                        break
                    }
                } else { consecutiveNoData = 0; send(data) }
                // DTC and extended requests are served between polls on the same streams, so their
                // replies do not mix with poll replies.
                handleDtcCommands { cmd, wait -> sppCmd(outs, ins, cmd, wait) }
                handleExtendedCommands { cmd, wait -> sppCmd(outs, ins, cmd, wait) }
                delay(400)
            }

        } catch (e: Exception) {
            // Any failure ends here, including connect timeouts and exceptions rethrown by
            // handleDtcCommands. A DTC read that ObdCommands still reports as pending is marked
            // failed, and SEARCHING is sent.
            Log.w(TAG, "SPP-Verbindung verloren/fehlgeschlagen", e)
            if (ObdCommands.isReadingPending()) ObdCommands.setError()
            send(ObdData(false, ObdStatus.SEARCHING))
        } finally {
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    /**
     * connect() blocks and takes no timeout, so it runs in its own IO job while a second job
     * closes the socket after timeoutMs. The close makes connect() throw, and coroutineScope
     * rethrows that to the caller. If connect finishes first, finally cancels the timer.
     */
    private suspend fun connectWithTimeout(socket: BluetoothSocket, timeoutMs: Long) {
        coroutineScope {
            val connectJob = launch(Dispatchers.IO) {
                socket.connect()
            }
            val timeoutJob = launch {
                delay(timeoutMs)
                if (connectJob.isActive) {
                    try { socket.close() } catch (_: Exception) {}
                }
            }
            try {
                connectJob.join()
            } finally {
                timeoutJob.cancel()
            }
        }
    }

    /*
     * ---- DTC (Diagnosefehlercodes lesen/loeschen) ---------------------------
     */

    internal suspend fun readAllDtc(rawCmd: suspend (String, Long) -> String) {
        // Modus 03 (gespeichert) + 07 (vorlaeufig/anstehend)
        val stored = ObdDtc.parse(rawCmd("03", 4000))
        val pending = ObdDtc.parse(rawCmd("07", 3000))
        // Modus 0A (permanent)
        val permanent = ObdDtc.parse(rawCmd("0A", 3000))

        // Freeze Frame lesen
        val freeze = readFreezeFrame(rawCmd)

        Log.i(TAG, "DTC gespeichert=$stored vorläufig=$pending permanent=$permanent freeze=$freeze")
        // Reached only if every read above returned; an exception from rawCmd skips this and
        // propagates to the caller.
        ObdCommands.setResult(stored, pending, permanent, freeze)
    }

    /**
     * Mode 02 requests name the PID and frame 00. Each value is added only if enough bytes came
     * back, and null means none did.
     */
    internal suspend fun readFreezeFrame(rawCmd: suspend (String, Long) -> String): String? {
        val values = mutableListOf<String>()
        // 010C = Motordrehzahl
        val rpmBytes = ObdDtc.freezeBytes(rawCmd("020C00", 2000))
        if (rpmBytes.size >= 2) {
            // Two bytes, a quarter rpm per step: 0x1A 0xF8 gives (26·256+248)/4 = 1726 1/min.
            val rpm = (rpmBytes[0] * 256 + rpmBytes[1]) / 4
            values.add("$rpm 1/min")
        }
        // 0105 = Kühlwassertemperatur
        val tempBytes = ObdDtc.freezeBytes(rawCmd("020500", 2000))
        if (tempBytes.isNotEmpty()) {
            // The byte has a 40 degree offset: 130 gives 90 °C.
            val temp = tempBytes[0] - 40
            values.add("$temp °C")
        }
        // 0104 = Last
        val loadBytes = ObdDtc.freezeBytes(rawCmd("020400", 2000))
        if (loadBytes.isNotEmpty()) {
            // Integer percent of 255: 128 gives 12800/255 = 50 %.
            val load = loadBytes[0] * 100 / 255
            values.add("$load % Last")
        }
        // 010D = Geschwindigkeit
        val speedBytes = ObdDtc.freezeBytes(rawCmd("020D00", 2000))
        if (speedBytes.isNotEmpty()) {
            val speed = speedBytes[0]
            values.add("$speed km/h")
        }
        // E.g. "1726 1/min · 90 °C".
        return if (values.isNotEmpty()) values.joinToString(" · ") else null
    }

    /**
     * Each flag is reset before its command runs, so a failing request is not repeated on the next
     * poll, and a clear is always followed by a fresh read. Any exception triggers setError and is
     * rethrown; in runSpp this ends the connection.
     */
    internal suspend fun handleDtcCommands(rawCmd: suspend (String, Long) -> String) {
        try {
            // Erst löschen, falls angefordert, danach neu lesen
            if (ObdCommands.clearRequested) {
                ObdCommands.clearRequested = false
                val resp = rawCmd("04", 3000)
                Log.i(TAG, "DTC Löschen (04) -> '${resp.trim()}'")
                readAllDtc(rawCmd)
            }
            // Dann lesen, falls angefordert
            if (ObdCommands.readRequested) {
                ObdCommands.readRequested = false
                readAllDtc(rawCmd)
            }
        } catch (e: Exception) {
            ObdCommands.setError()
            throw e
        }
    }

    /** Sendet einen AT-/OBD-Befehl und liest bis zum Prompt '>' (oder Timeout). */

        internal fun sppCmd(outs: OutputStream, ins: InputStream, line: String, timeoutMs: Long = 2500): String {
            // Empfangspuffer leeren, sonst vermischen sich alte Antworten
            val buf = ByteArray(128)
            // Bytes left from an earlier command are discarded first, so a late reply is not taken
            // as this command's answer.
            while (ins.available() > 0) ins.read(buf)
            // ELM327 ends a command line with a carriage return.
            outs.write((line + "\r").toByteArray(Charsets.US_ASCII))
            outs.flush()
            val sb = StringBuilder()
            val deadline = System.currentTimeMillis() + timeoutMs
            // Checks available() and sleeps 15 ms when idle, blocking the calling thread. The
            // result is whatever arrived up to the chunk holding '>' or up to the deadline, so a
            // timeout returns a partial or empty string instead of throwing.
            while (System.currentTimeMillis() < deadline) {
                if (ins.available() > 0) {
                    val n = ins.read(buf)
                    if (n > 0) {
                        sb.append(String(buf, 0, n, Charsets.US_ASCII))
                        if (sb.contains('>')) break
                    }
                } else {
                    Thread.sleep(15)
                }
            }
            return sb.toString()
        }
    /** Liest einen PID rein über SPP und wandelt ihn mit der gegebenen Formel um. */
    internal fun sppPid(outs: OutputStream, ins: InputStream, code: String, conv: (IntArray) -> Int?): Int? {
        // Returns conv of the first reply line holding data bytes for code, or null if no line
        // does.
        val r = sppCmd(outs, ins, code)
        for (line in r.split('\r', '\n')) {
            val b = ObdPids.dataBytes(line, code)
            if (b.isNotEmpty()) return conv(b)
        }
        return null
    }

    // Reads trouble codes and extended PIDs from every ECU of the loaded vehicle pack,
    // then always resets the adapter to its default OBD setup.
    suspend fun handleExtendedCommands(rawCmd: suspend (String, Long) -> String) {
        // The flag is cleared first, so each request runs at most once even when it fails.
        if (!ObdExtended.readRequested) return
        ObdExtended.readRequested = false
        val pack = ObdExtended.pack
        if (pack == null || pack.ecus.isEmpty()) {
            ObdExtended.setError()
            return
        }
        val values = ArrayList<ObdExtended.ExtValue>()
        val dtcs = ArrayList<ObdExtended.EcuDtc>()
        try {
            for (ecu in pack.ecus) {
                // ATSH sets the request header to this ECU before its reads.
                rawCmd("ATSH${ecu.header}", 1000L)
                // A failed DTC read of one ECU counts as "no codes".
                val codes = runCatching { ObdDtc.parse(rawCmd("03", 2500L)) }.getOrDefault(emptyList())
                if (codes.isNotEmpty()) {
                    dtcs.add(ObdExtended.EcuDtc(ecu.name, codes))
                }
                // Only this ECU's PIDs from the pack are read; a PID with no computable value is
                // skipped instead of failing the ECU.
                for (pid in pack.pids.filter { it.ecu == ecu.name }) {
                    val resp = rawCmd(UdsMode22.command(pid.pid), 2000L)
                    val bytes = UdsMode22.parse(resp, pid.pid)
                    val v = VehiclePack.value(pid, bytes) ?: continue
                    values.add(ObdExtended.ExtValue(ecu.name, pid.name, fmtExt(v), pid.unit))
                }
            }
            // Results are published only after every ECU was read; an exception discards the
            // partial lists.
            ObdExtended.setResult(values, dtcs)
        } catch (e: Exception) {
            Log.w(TAG, "Erweiterte Auslese fehlgeschlagen", e)
            ObdExtended.setError()
        } finally {
            // Restore the adapter's default setup; errors here are ignored.
            runCatching {
                // ATWS warm-starts the adapter and returns settings such as the header to their
                // defaults, then the init from runSpp runs again. runCatching stops at the first
                // command that fails.
                rawCmd("ATWS", 2000L)
                rawCmd("ATE0", 500L)
                rawCmd("ATL0", 500L)
                rawCmd("ATH0", 500L)
                rawCmd("ATSP0", 500L)
                rawCmd("0100", 3000L)
            }
        }
    }

    // Whole numbers without decimals, everything else with one decimal place.
    private fun fmtExt(v: Double): String =
        if (v == Math.floor(v) && !v.isInfinite()) {
            // E.g. 42.0 gives "42"; the isInfinite check keeps infinities away from toLong.
            v.toLong().toString()
        } else {
            // E.g. 3.14159 gives "3.1"; String.format uses the default locale, so a German locale
            // prints "3,1".
            String.format("%.1f", v)
        }

    /**
     * One poll cycle: the fast values every tick, the slow ones when [slow] (else kept from
     * [last]), and once per collection the supported PIDs and the vehicle's identity.
     */
    internal suspend fun pollOnce(
        last: ObdData,
        slow: Boolean,
        cmd: suspend (String, Long) -> String,
        raw: suspend (String, Long) -> String,
    ): ObdData {
        // Skip a poll when the adapter's known list lacks that PID; the first line with this
        // PID's data bytes wins.
        suspend fun pid(code: String): IntArray {
            // No command is sent for a PID missing from a known supported list. While supPids is
            // empty, which includes the support scan below, every PID is asked.
            if (supPids.isNotEmpty() && ObdPids.pidNumber(code) !in supPids) return IntArray(0)
            val r = cmd(code, 2500)
            // The first reply line that yields data bytes for this code wins; an empty array means
            // none did.
            return r.split('\r', '\n').map { ObdPids.dataBytes(it, code) }.firstOrNull { it.isNotEmpty() }
                ?: IntArray(0)
        }
        // one and two return null unless the reply held at least one or two data bytes.
        suspend fun <T> one(code: String, conv: (Int) -> T): T? = pid(code).takeIf { it.isNotEmpty() }?.let { conv(it[0]) }
        suspend fun <T> two(code: String, conv: (Int, Int) -> T): T? = pid(code).takeIf { it.size >= 2 }?.let { conv(it[0], it[1]) }

        if (!staticRead) {
            val all = sortedSetOf<Int>()
            var base = 0
            // Walks the windows 0100, 0120, 0140 and 0160; the next one is asked only if the
            // current answer lists base+0x20, so at most four requests go out.
            while (base <= 0x60) {
                val window = ObdPids.parseSupported(base, pid("01%02X".format(base)))
                all += window
                if (base + 0x20 !in window) break
                base += 0x20
            }
            // The first 0100 answer marks the read as done; a silent ECU is asked again next cycle.
            if (all.isNotEmpty()) {
                fullCount = all.size
                capCount = all.count { it % 0x20 != 0 }
                supPids = all.toList()
                // The mode 09 identity is read through raw, once, and only after a non-empty
                // support list.
                vin = ObdVin.parseVin(raw(ObdPids.VIN, 3000))
                calId = ObdPids.parseMode09Ascii(raw(ObdPids.CALID, 3000), ObdPids.CALID)
                cvn = ObdPids.parseMode09Cvn(raw(ObdPids.CVN, 3000))
                ecuName = ObdPids.parseMode09Ascii(raw(ObdPids.ECU_NAME, 3000), ObdPids.ECU_NAME)
                staticRead = true
            }
        }

        val rpm = two(ObdPids.RPM, ObdPids::rpm)
        val speed = one(ObdPids.SPEED, ObdPids::speedKmh)
        val fuelRate = two(ObdPids.FUEL_RATE, ObdPids::fuelRateLh)
            // Petrol from the air mass: g/s air → L/h fuel (AFR 14.7, 745 g/L).
            ?: two(ObdPids.MAF, ObdPids::mafGps)?.let { it * 3600f / (14.7f * 745f) }
        // Copying last keeps the slow fields of the previous cycle on fast ticks.
        var data = last.copy(
            connected = true,
            status = ObdStatus.CONNECTED,
            rpm = rpm,
            speedKmh = speed,
            loadPct = one(ObdPids.LOAD, ObdPids::loadPct),
            throttlePct = one(ObdPids.THROTTLE, ObdPids::throttlePct),
            mapKpa = one(ObdPids.MAP, ObdPids::mapKpa),
            fuelRateLh = fuelRate,
            consumptionL100 = if (fuelRate != null && speed != null && speed > 0) fuelRate * 100f / speed else null,
            gear = gearEst.update(rpm, speed),
            supportedPidCount = capCount,
            supportedPids = supPids,
            vin = vin,
            vinMaker = vin?.let { ObdVin.decodeMaker(it) },
            calId = calId,
            cvn = cvn,
            ecuName = ecuName,
        )
        if (slow) {
            // The MIL/status reply is fetched once and feeds the MIL state, the DTC count and
            // readiness.
            val mil = pid(ObdPids.MIL)
            data = data.copy(
                coolantC = one(ObdPids.COOLANT, ObdPids::coolantC),
                intakeC = one(ObdPids.INTAKE, ObdPids::intakeC),
                fuelPct = one(ObdPids.FUEL, ObdPids::fuelPct),
                voltage = parseVoltage(raw("ATRV", 1500)),
                runtimeS = two(ObdPids.RUNTIME, ObdPids::runtimeS),
                distClearedKm = two(ObdPids.DIST_CLR, ObdPids::distClearedKm),
                distMilKm = two(ObdPids.DIST_MIL, ObdPids::distMilKm),
                timingAdv = one(ObdPids.TIMING, ObdPids::timingAdvance)?.toInt(),
                baroKpa = one(ObdPids.BARO, ObdPids::baroKpa),
                fuelPressKpa = one(ObdPids.FUEL_PRESS, ObdPids::fuelPressKpa),
                catTempC = two(ObdPids.CAT_TEMP, ObdPids::catTempC),
                stftPct = one(ObdPids.STFT, ObdPids::fuelTrimPct),
                ltftPct = one(ObdPids.LTFT, ObdPids::fuelTrimPct),
                milOn = mil.firstOrNull()?.let(ObdPids::milOn),
                milDtcCount = mil.firstOrNull()?.let(ObdPids::milDtcCount),
                readiness = Readiness.parse(mil),
                oilTempC = one(ObdPids.OIL_TEMP, ObdPids::oilTempC),
                ambientC = one(ObdPids.AMBIENT, ObdPids::ambientC),
            )
        }
        return data
    }

    /**
     * Parse an adapter voltage reply. The first x.x value in the reply is taken and kept
     * only if it lies between 5 and 18 volts.
     */
    private fun parseVoltage(resp: String): Float? {
        // Only one decimal digit is captured, so "12.65V" gives 12.6.
        val m = Regex("""([0-9]{1,2}\.[0-9])""").find(resp) ?: return null
        val v = m.groupValues[1].toFloatOrNull() ?: return null
        // "4.2V" is rejected by the range.
        return if (v in 5.0f..18.0f) v else null
    }

    /**
     * Decide whether a scanned BLE device looks like an OBD adapter. Checked on two levels:
     * 1) advertised 0xFFF0 / 0xFFE0 service UUIDs -> direct match.
     * 2) advertised name containing a typical adapter hint -> matches
     *    generic ELM327 adapters that do not advertise FFF0/FFE0.
     */
    internal fun looksLikeObd(dev: BluetoothDevice, result: ScanResult): Boolean {
        // The 16-bit UUIDs FFF0 and FFE0 appear in their full 128-bit form, hence the prefix
        // match.
        val uuids = result.scanRecord?.serviceUuids.orEmpty()
        if (uuids.any { u ->
                val s = u.uuid.toString().lowercase()
                s.startsWith("0000fff0") || s.startsWith("0000ffe0")
            }
        ) return true

        // The advertised name is used first, then the device's own name.
        val name = result.scanRecord?.deviceName ?: dev.name
        return isObdName(name)
    }

    internal fun isObdName(name: String?): Boolean {
        // Null or empty names never match. E.g. "Vgate iCar Pro" matches through "vgate".
        val lower = (name ?: "").lowercase()
        return lower.isNotEmpty() && NAME_HINTS.any { lower.contains(it) }
    }

    companion object {
        private const val TAG = "BleObdEngine"
        // Client Characteristic Configuration Descriptor (Bluetooth-SIG-Kurzform 0x2902).
        internal val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        // Classic-BT-SPP (Profil 0x1101).
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        // Namensmuster bekannter OBD-Adapter.
        private val NAME_HINTS = listOf("vlink", "vgate", "icar", "obd", "elm", "obdii", "viecar")
    }
}
