/*
 * Forwards the streams, command and timeout unchanged to BleObdEngine's sppCmd and returns its
 * String.
 */
package de.obvevan.driverhud.location

private suspend fun BleObdEngine.runSppCmd(
    outs: java.io.OutputStream,
    ins: java.io.InputStream,
    cmd: String,
    timeoutMs: Long
): String = sppCmd(outs, ins, cmd, timeoutMs)
