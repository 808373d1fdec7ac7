package de.obvevan.driverhud.location

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.util.Log
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BleObdEngine : ObdEngine {

    @SuppressLint("MissingPermission")
    private fun runSppChannel1Socket(device: BluetoothDevice): BluetoothSocket {
        // RFCOMM-Socket direkt auf Kanal 1 per Reflection anlegen
        return device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            .invoke(device, 1) as BluetoothSocket
    }

    private suspend fun connectWithTimeout(socket: BluetoothSocket, timeoutMs: Long) {
        coroutineScope {
            val connectJob = launch(Dispatchers.IO) {
                socket.connect()
            }
            val timeoutJob = launch {
                delay(timeoutMs)
                // connect() blocks and ignores coroutine cancellation, so closing the socket is
                // what makes it fail after timeoutMs; that exception then leaves coroutineScope.
                if (connectJob.isActive) {
                    try { socket.close() } catch (_: Exception) {}
                }
            }
            try {
                connectJob.join()
            } finally {
                // Stops the timer once connect ends, otherwise coroutineScope would still wait out
                // the full timeout.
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

        Log.i("BleObdEngine", "DTC gespeichert=$stored vorläufig=$pending permanent=$permanent freeze=$freeze")
        ObdCommands.setResult(stored, pending, permanent, freeze)
    }

    internal suspend fun readFreezeFrame(rawCmd: suspend (String, Long) -> String): String? {
        val modes = mutableListOf<String>()
        // 010C = Motordrehzahl
        val rpmBytes = ObdDtc.freezeBytes(rawCmd("020C00", 2000))
        if (rpmBytes.size >= 2) {
            // Example: bytes 0x1A 0xF8 give (26*256+248)/4 = 1726 1/min.
            val rpm = (rpmBytes[0] * 256 + rpmBytes[1]) / 4
            modes.add("$rpm 1/min")
        }
        // 0105 = Kühlwassertemperatur
        val tempBytes = ObdDtc.freezeBytes(rawCmd("020500", 2000))
        if (tempBytes.isNotEmpty()) {
            // Example: byte 0x7B (123) gives 83 °C.
            val temp = tempBytes[0] - 40
            modes.add("$temp °C")
        }
        // 0104 = Last
        val loadBytes = ObdDtc.freezeBytes(rawCmd("020400", 2000))
        if (loadBytes.isNotEmpty()) {
            // Example: byte 0x80 (128) gives 12800/255 = 50 %.
            val load = loadBytes[0] * 100 / 255
            modes.add("$load % Last")
        }
        // 010D = Geschwindigkeit
        val speedBytes = ObdDtc.freezeBytes(rawCmd("020D00", 2000))
        if (speedBytes.isNotEmpty()) {
            val speed = speedBytes[0]
            modes.add("$speed km/h")
        }
        // With no value read this returns null, not an empty string.
        return if (modes.isNotEmpty()) modes.joinToString(" · ") else null
    }

    internal suspend fun handleDtcCommands(rawCmd: suspend (String, Long) -> String) {
        try {
            // Erst löschen, falls angefordert, danach neu lesen
            if (ObdCommands.clearRequested) {
                // The flag is reset before sending, so a failing 04 is not retried on the next
                // pass.
                ObdCommands.clearRequested = false
                val resp = rawCmd("04", 3000)
                Log.i("BleObdEngine", "DTC Löschen (04) -> '${resp.trim()}'")
                readAllDtc(rawCmd)
            }
            // Dann lesen, falls angefordert
            if (ObdCommands.readRequested) {
                ObdCommands.readRequested = false
                readAllDtc(rawCmd)
            }
        } catch (e: Exception) {
            // Marks the result as failed but rethrows so the caller still sees the error.
            ObdCommands.setError()
            throw e
        }
    }

    /** Sendet einen AT-/OBD-Befehl und liest bis zum Prompt '>' (oder Timeout). */

        internal fun sppCmd(outs: OutputStream, ins: InputStream, line: String, timeoutMs: Long = 2500): String {
            // Empfangspuffer leeren, sonst vermischen sich alte Antworten
            val buf = ByteArray(128)
            while (ins.available() > 0) ins.read(buf)
            outs.write((line + "\r").toByteArray(Charsets.US_ASCII))
            outs.flush()
            val sb = StringBuilder()
            val deadline = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < deadline) {
                if (ins.available() > 0) {
                    val n = ins.read(buf)
                    if (n > 0) {
                        sb.append(String(buf, 0, n, Charsets.US_ASCII))
                        if (sb.contains('>')) break
                    }
                } else {
                    // Short pause so waiting for data does not spin the thread.
                    Thread.sleep(15)
                }
            }
            // On timeout this returns whatever arrived, possibly empty, without throwing.
            return sb.toString()
        }
    /** Liest einen PID rein über SPP und wandelt ihn mit der gegebenen Formel um. */
    internal fun sppPid(outs: OutputStream, ins: InputStream, code: String, conv: (IntArray) -> Int?): Int? {
        val r = sppCmd(outs, ins, code)
        // The reply may hold echo or several lines; the first line with data bytes wins.
        for (line in r.split('\r', '\n')) {
            val b = ObdPids.dataBytes(line, code)
            if (b.isNotEmpty()) return conv(b)
        }
        return null
    }

}
