/*
 * Runs a blocking Bluetooth socket connect on the IO dispatcher under a time limit. A watchdog in
 * the given scope closes the socket after timeoutMs.
 */
package de.obvevan.driverhud.location

import android.bluetooth.BluetoothSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ConnectAttempt(
    private val timeoutMs: Long,
    private val socket: BluetoothSocket,
) {
    suspend fun connect(scope: CoroutineScope) {
        // Closing the socket makes the blocking connect() fail once the timeout has passed.
        val watchdog = scope.launch(Dispatchers.IO) {
            delay(timeoutMs)
            runCatching { socket.close() }
        }
        try {
            withContext(Dispatchers.IO) { socket.connect() }
        } finally {
            // Cancelled in finally, so a connect that finishes in time is not closed later.
            watchdog.cancel()
        }
    }
}
