package de.obvevan.driverhud.location

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@SuppressLint("MissingPermission")
class BleObdEngine(private val context: Context) : ObdEngine {

    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /** Ob Kanal 1 schon einmal verbunden hat — dann kein Fallback auf UUID/SDP mehr. */
    @Volatile
    private var sppChannel1Works = false

    /** Verbindung mit harter Frist; danach Fallback SDP-UUID. */
    private suspend fun runSpp(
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
            // A running discovery slows down or disturbs the RFCOMM connect.
            try { adapter?.cancelDiscovery() } catch (_: Exception) {}

            try {
                Log.i("BleObdEngine", "SPP verbinde (Kanal 1) …")
                socket = channel1Socket(dev)
                onSocket(socket!!)
                connectWithTimeout(socket!!, 8_000L)
                sppChannel1Works = true
            } catch (firstError: Exception) {
                // Once channel 1 has connected, a later failure is rethrown without the UUID
                // fallback and ends in the outer catch, which reports SEARCHING.
                if (sppChannel1Works) throw firstError
                Log.w("BleObdEngine", "Kanal 1 fehlgeschlagen — Fallback UUID/SDP", firstError)
                try { socket?.close() } catch (_: Exception) {}
                socket = dev.createRfcommSocketToServiceRecord(SPP_UUID)
                onSocket(socket!!)
                Log.i("BleObdEngine", "SPP verbinde (UUID) …")
                connectWithTimeout(socket!!, 8_000L)
            }

            val s = socket!!
            val ins = s.inputStream
            val outs = s.outputStream
            Log.i("BleObdEngine", "SPP verbunden — ELM327 init")

            // Resets the adapter, then turns off echo, linefeeds and headers and selects the
            // protocol automatically. The first 0100 gets 4 s because it starts the protocol
            // search.
            sppCmd(outs, ins, "ATZ", 4000)
            delay(200)
            sppCmd(outs, ins, "ATE0"); sppCmd(outs, ins, "ATL0"); sppCmd(outs, ins, "ATH0")
            sppCmd(outs, ins, "ATSP0")
            sppCmd(outs, ins, "0100", 4000)
            Log.i("BleObdEngine", "ELM327 bereit (SPP) — Polling")

            var lastData = ObdData(true, ObdStatus.CONNECTED)
            var tick = 0
            var consecutiveNoData = 0
            while (scope.isActive) {
                // The flag is true on ticks 0, 4, 8 and so on, so every fourth cycle, about every
                // 1.6 s of delays plus query time.
                val data = pollOnce(lastData, tick % 4 == 0,
                    { cmd, wait -> sppCmd(outs, ins, cmd, wait) },
                    { cmd, wait -> sppCmd(outs, ins, cmd, wait) })
                tick++; lastData = data
                // A cycle counts as empty only if rpm, speed and voltage are all null. Empty
                // cycles are not sent, and three in a row end the loop so the socket is closed.
                if (data.rpm == null && data.speedKmh == null && data.voltage == null) {
                    consecutiveNoData++
                    if (consecutiveNoData >= 3) {
                        Log.w("BleObdEngine", "OBD ohne Antwort — Neuverbindung")
                        send(ObdData(false, ObdStatus.SEARCHING))
                        break
                    }
                } else { consecutiveNoData = 0; send(data) }
                handleDtcCommands { cmd, wait -> sppCmd(outs, ins, cmd, wait) }
                handleExtendedCommands { cmd, wait -> sppCmd(outs, ins, cmd, wait) }
                delay(400)
            }

        } catch (e: Exception) {
            Log.w("BleObdEngine", "SPP-Verbindung verloren/fehlgeschlagen", e)
            // A pending read is failed so it does not keep waiting on a dead link.
            if (ObdCommands.isReadingPending()) ObdCommands.setError()
            send(ObdData(false, ObdStatus.SEARCHING))
        } finally {
            // Runs on every exit, including the break and the rethrow.
            try { socket?.close() } catch (_: Exception) {}
        }
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }

}
