package de.obvevan.driverhud.location

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.le.ScanResult
import android.content.Context
import android.util.Log
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

@SuppressLint("MissingPermission")
class BleObdEngine(
    private val context: Context,
    @Suppress("unused") private val deviceId: String?,
) : ObdEngine {
    companion object {
        private const val TAG = "BLE-OBD"

        // Lower-case fragments of typical OBD adapter names.
        private val NAME_HINTS = listOf("vlink", "vgate", "icar", "obd", "elm", "obdii", "viecar")
    }

    private val _state = MutableStateFlow(ObdState())
    override val state: StateFlow<ObdState> = _state

    private var adapter: BluetoothAdapter? = null
    private var gatt: BluetoothGatt? = null
    private var writeChar: BluetoothGattCharacteristic? = null

    private val responses = Channel<String>(Channel.UNLIMITED)

    private var supPids: List<Int> = emptyList()
    private var busVoltages: List<Float> = emptyList()

    override suspend fun run() {
        while (true) {
            try {
                doRun()
            } catch (t: Throwable) {
                Log.w(TAG, "round failed: ${t.message}")
                _state.value = _state.value.copy(connected = false, error = t.message)
            }
            // Runs after every round, successful or failed, so each retry after the 5 s pause
            // starts without a GATT connection.
            closeGatt()
            delay(5_000)
        }
    }

    override fun close() = closeGatt()

    /**
     * Parse an adapter voltage reply. The first x.x value in the reply is taken and kept
     * only if it lies between 5 and 18 volts.
     */
    private fun parseVoltage(resp: String): Float? {
        // The first one- or two-digit value with one decimal is taken, e.g. "12.6V" gives 12.6;
        // "23.4" matches but fails the range check.
        val m = Regex("""([0-9]{1,2}\.[0-9])""").find(resp) ?: return null
        val v = m.groupValues[1].toFloatOrNull() ?: return null
        return if (v in 5.0f..18.0f) v else null
    }

    /** Skip a poll when the discovered adapter says it does not support that PID. */
    private suspend fun pollOnce(
        pidName: String,
        decode: (IntArray) -> Int?,
    ): Int? {
        // An empty supPids means support is unknown, so every PID is polled; a PID is skipped only
        // when a known list lacks it.
        if (supPids.isNotEmpty() && ObdPids.pidNumber(pidName) !in supPids) return null
        return poll(pidName, decode)
    }

    /**
     * Decide whether a scanned BLE device looks like an OBD adapter. Checked on two levels:
     * 1) advertised 0xFFF0 / 0xFFE0 service UUIDs -> direct match.
     * 2) advertised name containing a typical adapter hint -> matches
     *    generic ELM327 adapters that do not advertise FFF0/FFE0.
     */
    internal fun looksLikeObd(dev: BluetoothDevice, result: ScanResult): Boolean {
        val uuids = result.scanRecord?.serviceUuids.orEmpty()
        if (uuids.any { u ->
                val s = u.uuid.toString().lowercase()
                // 16-bit UUIDs appear in their 128-bit base form, e.g. FFF0 becomes
                // "0000fff0-0000-1000-8000-00805f9b34fb".
                s.startsWith("0000fff0") || s.startsWith("0000ffe0")
            }
        ) return true

        // The advertised name is preferred; the device's cached name is only the fallback.
        val name = result.scanRecord?.deviceName ?: dev.name
        return isObdName(name)
    }

    internal fun isObdName(name: String?): Boolean {
        // A null or empty name never matches.
        val needle = (name ?: "").lowercase()
        return needle.isNotEmpty() && NAME_HINTS.any { needle.contains(it) }
    }

}
