/*
 * Waits up to 30 s for the BLE link to report ready, initialises the ELM327 adapter, then polls
 * OBD values through the engine roughly every 400 ms and sends non-empty results to the producer.
 * State shared with the surrounding callback flow arrives as Ref holders: the gatt, the write
 * characteristic, the pending deferred, the notify buffer and a reinit flag. Every command goes
 * through cmd, which uses one pending slot, so commands run strictly one after another.
 */
package de.obvevan.driverhud.location

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.ProducerScope

/**
 * Body of the polling job launched inside [BleObdEngine.data]'s callback flow.
 */
internal class BleObdEngineJob(
    private val producer: ProducerScope<ObdData>,
    private val reinitNeeded: Ref.BooleanRef,
    private val engine: BleObdEngine,
    private val gatt: Ref.ObjectRef<BluetoothGatt?>,
    private val ready: CompletableDeferred<Boolean>,
    private val writeChar: Ref.ObjectRef<BluetoothGattCharacteristic?>,
    private val pending: Ref.ObjectRef<CompletableDeferred<String>?>,
    private val notifyBuf: StringBuilder,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A timeout gives null and a false completion gives false; both fail the == true check, so
        // NO_ADAPTER is sent and the job ends.
        val ok = withTimeoutOrNull(30_000) { ready.await() } == true
        if (!ok) {
            Log.w("BleObdEngine", "Kein BLE-Adapter / Init in 30 s fehlgeschlagen")
            producer.trySend(ObdData(false, ObdStatus.NO_ADAPTER))
            return
        }
        initElm()
        Log.i("BleObdEngine", "ELM327 bereit (BLE) — Polling")
        var last = ObdData(true, ObdStatus.CONNECTED)
        var ticks = 0
        var emptyStreak = 0
        while (scope.isActive) {
            if (reinitNeeded.element) {
                // The flag is cleared before initElm, so a request raised during init causes one
                // more init on the next pass.
                reinitNeeded.element = false
                initElm()
            }
            // Slow values are polled on ticks 0, 4, 8 and so on, which is every fourth pass.
            val slow = ticks % 4 == 0
            val next = engine.pollOnce(last, slow, ::cmd) { command, timeoutMs -> cmd(command, timeoutMs) }
            // After 3 empty polls the adapter is re-initialised, from 6 on the connection is dropped.
            if (next.rpm == null && next.speedKmh == null && next.voltage == null) {
                emptyStreak++
                if (emptyStreak == 3) {
                    Log.w("BleObdEngine", "OBD (BLE) ohne Antwort — Re-Init")
                    // SEARCHING is sent before the re-init so consumers see the data loss at once;
                    // streaks 4 and 5 trigger nothing.
                    producer.trySend(ObdData(false, ObdStatus.SEARCHING))
                    initElm()
                } else if (emptyStreak >= 6) {
                    Log.w("BleObdEngine", "OBD (BLE) weiter tot — Disconnect/Reconnect")
                    // Resetting the streak lets the re-init at 3 happen again after the
                    // disconnect.
                    emptyStreak = 0
                    try {
                        gatt.element?.disconnect()
                    } catch (e: Exception) {
                    }
                }
            } else {
                emptyStreak = 0
                producer.trySend(next)
            }
            try {
                engine.handleDtcCommands { command, timeoutMs -> cmd(command, timeoutMs) }
            } catch (e: Exception) {
                Log.w("BleObdEngine", "DTC-Befehl (BLE) fehlgeschlagen", e)
            }
            engine.handleExtendedCommands { command, timeoutMs -> cmd(command, timeoutMs) }
            // The previous result is kept even when it was empty and is passed to the next
            // pollOnce.
            last = next
            ticks++
            delay(400)
        }
    }

    private suspend fun initElm() {
        Log.i("BleObdEngine", "Init ELM327 (BLE) …")
        // ATZ resets the adapter and gets a long timeout; the short delay lets it settle before
        // the echo, linefeed and header settings and automatic protocol selection.
        cmd("ATZ", 4000)
        delay(200)
        for (command in listOf("ATE0", "ATL0", "ATH0", "ATSP0")) cmd(command)
        // The first 0100 request can start the protocol search, hence the longer timeout.
        cmd("0100", 4000)
    }

    /** Write one command and await the matching response (single shared pending slot). */
    private suspend fun cmd(command: String, timeoutMs: Long = 2500): String {
        // A missing gatt or characteristic returns an empty string, which callers treat like a
        // timeout.
        val g = gatt.element ?: return ""
        val ch = writeChar.element ?: return ""
        val deferred = CompletableDeferred<String>()
        // The new deferred is set and the buffer cleared before the write, so the reply to this
        // command starts in an empty buffer.
        pending.element = deferred
        notifyBuf.clear()
        try {
            ch.value = (command + "\r").toByteArray(Charsets.US_ASCII)
            g.writeCharacteristic(ch)
        } catch (e: Exception) {
            Log.w("BleObdEngine", "BLE write $command fehlgeschlagen: ${e.message}")
            pending.element = null
            return ""
        }
        return withTimeoutOrNull(timeoutMs) { deferred.await() } ?: ""
    }
}
