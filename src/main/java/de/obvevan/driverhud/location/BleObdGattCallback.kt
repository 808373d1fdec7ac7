/*
 * Handles GATT events for a BLE OBD adapter. On connect it discovers services, picks a notify and
 * a write characteristic, enables notifications and completes ready with true, or with false if
 * setup fails. Links, characteristic, pending reply and receive buffer are shared with the engine
 * through Ref holders and notifyBuf. Incoming chunks collect until a '>' arrives, and then
 * complete the pending deferred. On disconnect it reports SEARCHING, closes the old gatt and,
 * unless closing is set, reconnects with autoConnect.
 */
package de.obvevan.driverhud.location

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlin.text.Charsets
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope

internal class BleObdGattCallback(
    private val ready: CompletableDeferred<Boolean>,
    private val gatt: Ref.ObjectRef<BluetoothGatt?>,
    private val writeChar: Ref.ObjectRef<BluetoothGattCharacteristic?>,
    private val producer: ProducerScope<ObdData>,
    private val bleDev: Ref.ObjectRef<BluetoothDevice?>,
    private val closing: Ref.BooleanRef,
    private val reinitNeeded: Ref.BooleanRef,
    private val engine: BleObdEngine,
    private val notifyBuf: StringBuilder,
    private val pending: Ref.ObjectRef<CompletableDeferred<String>?>,
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                Log.i(TAG, "GATT verbunden — Services suchen")
                g.discoverServices()
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                Log.i(TAG, "GATT getrennt")
                // A drop before setup has finished makes anyone waiting on ready see false.
                if (!ready.isCompleted) ready.complete(false)
                // The shared refs are cleared only when the dropped gatt is still the current one,
                // so a late callback from an older link does not wipe a newer link.
                if (gatt.element == g) { gatt.element = null; writeChar.element = null }
                producer.trySend(ObdData(connected = false, status = ObdStatus.SEARCHING))
                try { g.close() } catch (_: Exception) {}
                val d = bleDev.element
                if (!closing.element && d != null) {
                    Log.i(TAG, "BLE-Reconnect (autoConnect) …")
                    // The flag marks that the link was rebuilt, and the new gatt reuses this same
                    // callback and its shared state.
                    reinitNeeded.element = true
                    gatt.element = d.connectGatt(engine.appCtx, true, this, BluetoothDevice.TRANSPORT_LE)
                }
            }
        }
    }

    override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
        var notifyCh: BluetoothGattCharacteristic? = null
        var writeCh: BluetoothGattCharacteristic? = null

        // The first match wins for each role, and one characteristic may serve as both notify and
        // write.
        for (svc in g.services) {
            for (ch in svc.characteristics) {
                val p = ch.properties
                if (notifyCh == null && (p and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    notifyCh = ch
                }
                if (writeCh == null && (p and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    writeCh = ch
                }
            }
        }

        if (notifyCh == null || writeCh == null) {
            Log.w(TAG, "Keine passende Notify/Write-Charakteristik gefunden")
            ready.complete(false)
            return
        }
        Log.i(TAG, "ELM327-Charakteristiken gefunden — Notify aktivieren")
        writeChar.element = writeCh
        g.setCharacteristicNotification(notifyCh, true)
        // Notifications reach onCharacteristicChanged only after the CCCD descriptor is written,
        // so ready waits for onDescriptorWrite.
        val cccd = notifyCh.getDescriptor(BleObdEngine.CCCD)
        if (cccd != null) {
            @Suppress("DEPRECATION")
            cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(cccd)
        } else {
            // Without a CCCD there is no descriptor write to wait for, so setup counts as done
            // here.
            ready.complete(true)
        }
    }

    override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
        // The write status is not checked, so any descriptor write completion counts as success.
        if (!ready.isCompleted) ready.complete(true)
    }

    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(g: BluetoothGatt, ch: BluetoothGattCharacteristic) {
        val bytes = ch.value ?: return
        onChunk(String(bytes, Charsets.US_ASCII))
    }

    override fun onCharacteristicChanged(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        onChunk(String(value, Charsets.US_ASCII))
    }

    // Collects notification chunks until the ELM327 prompt '>' marks the end of a reply.
    private fun onChunk(s: String) {
        notifyBuf.append(s)
        if (s.contains('>')) {
            val complete = notifyBuf.toString()
            notifyBuf.setLength(0)
            pending.element?.complete(complete)
        }
    }

    private companion object {
        private const val TAG = "BleObdEngine"
    }
}
