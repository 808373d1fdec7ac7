/*
 * Suspends on sppCmd with the same streams, command and timeout, returning its String unchanged.
 */
package de.obvevan.driverhud.location

private suspend fun BleObdEngine.runSppCmdD(
    outs: java.io.OutputStream,
    ins: java.io.InputStream,
    cmd: String,
    timeoutMs: Long
): String = sppCmd(outs, ins, cmd, timeoutMs)
