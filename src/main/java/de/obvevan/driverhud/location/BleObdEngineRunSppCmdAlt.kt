/*
 * Suspending private alias that hands all four arguments straight to sppCmd and returns its reply.
 */
package de.obvevan.driverhud.location

private suspend fun BleObdEngine.runSppCmdAlt(
    outs: java.io.OutputStream,
    ins: java.io.InputStream,
    cmd: String,
    timeoutMs: Long
): String = sppCmd(outs, ins, cmd, timeoutMs)
