package de.obvevan.driverhud.location

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.ProducerScope

// Runs SPP to the bonded adapter again and again while the scope is active;
// between attempts it reports SEARCHING and waits 1.5 s.
suspend fun sppJob(
    scope: CoroutineScope,
    engine: BleObdEngine,
    bonded: BluetoothDevice,
    producer: ProducerScope<ObdData>,
    socket: Ref.ObjectRef<BluetoothSocket?>
) {
    while (scope.isActive) {
        engine.runSpp(scope, bonded, { socket.element = it }) { producer.trySend(it) }
        // A cancelled scope exits here after runSpp returns, so no SEARCHING status follows a
        // shutdown.
        if (!scope.isActive) return
        // trySend never suspends, and a value the channel cannot take is dropped.
        producer.trySend(ObdData(connected = false, status = ObdStatus.SEARCHING))
        delay(1500L)
    }
}
