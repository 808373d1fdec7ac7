/*
 * Bundles the BLE state needed to send one command, so callers pass only a command string and
 * timeout; each call forwards all five held values unchanged to cmd.
 */
package de.obvevan.driverhud.location

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope

/**
 * Holding Ref.ObjectRef boxes rather than their contents means each call sees whatever gatt,
 * characteristic or pending deferred the box holds at call time, not at construction.
 */
internal class CmdCommand(
    private val gatt: Ref.ObjectRef<BluetoothGatt?>,
    private val writeChar: Ref.ObjectRef<BluetoothGattCharacteristic?>,
    private val pending: Ref.ObjectRef<CompletableDeferred<String>?>,
    private val notifyBuf: StringBuilder,
    private val producer: ProducerScope<ObdData>,
) {
    /**
     * Shares the same refs and buffer as BleObdGattCallback. timeoutMs is passed through unchanged to
     * cmd.
     */
    suspend operator fun invoke(cmd: String, timeoutMs: Long): String? =
        cmd(gatt, writeChar, pending, notifyBuf, producer, cmd, timeoutMs)
}
