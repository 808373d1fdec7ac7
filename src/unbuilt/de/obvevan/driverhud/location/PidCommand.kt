package de.obvevan.driverhud.location

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope

internal class PidCommand(
    private val gatt: Ref.ObjectRef<BluetoothGatt?>,
    private val writeChar: Ref.ObjectRef<BluetoothGattCharacteristic?>,
    private val pending: Ref.ObjectRef<CompletableDeferred<String>?>,
    private val notifyBuf: StringBuilder,
    private val producer: ProducerScope<ObdData>,
) {
    /**
     * Shares the same refs and buffer as BleObdGattCallback, so the reply to pid arrives through the
     * pending slot the callback completes.
     */
    suspend operator fun invoke(pid: String, extract: (IntArray) -> Int): Int? =
        pid(gatt, writeChar, pending, notifyBuf, producer, pid, extract)
}
