/*
 * Produces an endless Flow of simulated, always-connected OBD readings, one every 500 ms, each
 * value following a sine of the tick with its own period and clamped into range.
 */
package de.obvevan.driverhud.location

import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

class SimulatedObdEngine : ObdEngine {
    override fun data(): Flow<ObdData> = flow {
        var tick = 0
        while (true) {
            // Tick starts at 1, so the first rpm is (sin(1/3)·900).toInt() + 1200 = 294 + 1200 =
            // 1494.
            tick++
            val t = tick.toDouble()
            emit(
                ObdData(
                    connected = true,
                    status = ObdStatus.CONNECTED,
                    rpm = ((sin(t / 3.0) * 900).toInt() + 1200).coerceIn(750, 6000),
                    coolantC = 88 + (sin(t / 20.0) * 4).toInt(),
                    loadPct = ((sin(t / 4.0) * 20).toInt() + 25).coerceIn(0, 100),
                    throttlePct = ((sin(t / 2.5) * 15).toInt() + 15).coerceIn(0, 100),
                )
            )
            delay(500)
        }
    }
}
