package de.obvevan.driverhud.location

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.ProducerScope
import kotlin.jvm.internal.Ref

// Suspend lambda that forwards a command and its silence timeout to sendObdCommand
// with the captured GATT state.
internal fun obdCommandSender5(
    gatt: Ref.ObjectRef<BluetoothGatt?>,
    writeChar: Ref.ObjectRef<BluetoothGattCharacteristic?>,
    pending: Ref.ObjectRef<CompletableDeferred<String>?>,
    notifyBuf: StringBuilder,
    scope: ProducerScope<ObdData>
): suspend (String, Long) -> String = { cmd, silentMs ->
    sendObdCommand(gatt, writeChar, pending, notifyBuf, scope, cmd, silentMs)
}
