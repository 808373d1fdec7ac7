package de.obvevan.driverhud.location

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.ProducerScope

// Stops the scan at the first result that looks like an OBD adapter and connects to it.
@SuppressLint("MissingPermission")
internal class BleObdScanCallback(
    val engine: BleObdEngine,
    val scanner: BluetoothLeScanner,
    val bleDev: Ref.ObjectRef<BluetoothDevice?>,
    val producer: ProducerScope<ObdData>,
    val gatt: Ref.ObjectRef<BluetoothGatt?>,
    val gattCb: BleObdGattCallback
) : ScanCallback() {
    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val device = result.device ?: return
        // Results that are not OBD adapters return early, so the scan keeps running until one
        // matches.
        if (!engine.looksLikeObd(device, result)) return
        // Falls back to the MAC address when the advertisement carries no name.
        val name = result.scanRecord?.deviceName ?: device.address
        Log.i("BleObdEngine", "OBD-Adapter im Scan gefunden: $name")
        // A failed stop is swallowed so that the connect below still runs.
        try {
            scanner.stopScan(this)
        } catch (_: Exception) {
            // failures while stopping the scan are ignored
        }
        connectTo(bleDev, producer, gatt, engine, gattCb, device)
    }
}

/** Connects to the found adapter over LE; [gattCb] drives the link from here on. */
@SuppressLint("MissingPermission")
internal fun connectTo(
    bleDev: Ref.ObjectRef<BluetoothDevice?>,
    producer: ProducerScope<ObdData>,
    gatt: Ref.ObjectRef<BluetoothGatt?>,
    engine: BleObdEngine,
    gattCb: BleObdGattCallback,
    device: BluetoothDevice,
) {
    bleDev.element = device
    producer.trySend(ObdData(false, ObdStatus.CONNECTING))
    gatt.element = device.connectGatt(engine.appCtx, false, gattCb, BluetoothDevice.TRANSPORT_LE)
}
