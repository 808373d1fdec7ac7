package de.obvevan.driverhud.location

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class BleObdEngine(context: Context) : ObdEngine {
    private var calId: String? = null
    private var capCount: Int? = null
    private var cvn: String? = null
    private var ecuName: String? = null
    private var fullCount: Int = 0
    @Volatile
    private var sppChannel1Works: Boolean = false
    private var staticRead: Boolean = false
    private var vin: String? = null

    /**
     * Holds the application context rather than the caller's, so a long-lived engine does not keep
     * an Activity alive.
     */
    internal val appCtx: Context = context.applicationContext
    private val btManager = appCtx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    /**
     * Null when the Bluetooth service is missing, because the safe cast above yields null.
     */
    internal val adapter: BluetoothAdapter? = btManager?.adapter
    private val gearEst = GearEstimator()
    private var supPids: List<Int> = emptyList()

    /**
     * Emits nothing and stays open until the collector cancels. callbackFlow requires awaitClose,
     * or it throws once the block returns.
     */
    override fun data(): Flow<ObdData> = callbackFlow {
        awaitClose { }
    }

    companion object {
        private const val TAG = "BleObdEngine"
        // Client Characteristic Configuration Descriptor (Bluetooth-SIG-Kurzform 0x2902).
        internal val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        // Classic-BT-SPP (Profil 0x1101).
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
        // Namensmuster bekannter OBD-Adapter.
        private val NAME_HINTS = listOf("vlink", "vgate", "icar", "obd", "elm", "obdii", "viecar")
    }
}
