/*
 * Passes the streams, pid and IntArray decoder straight to sppPid and returns its nullable Int
 * unchanged.
 */
package de.obvevan.driverhud.location

private suspend fun BleObdEngine.runSppPid(
    outs: java.io.OutputStream,
    ins: java.io.InputStream,
    pid: String,
    decoder: (IntArray) -> Int?
): Int? = sppPid(outs, ins, pid, decoder)
