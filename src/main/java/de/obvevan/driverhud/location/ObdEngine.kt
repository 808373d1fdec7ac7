package de.obvevan.driverhud.location

import kotlinx.coroutines.flow.Flow

/**
 * Abstraktion über den Motor-PID-Datenstrom.
 */
interface ObdEngine {
    /**
     * Implementations deliver engine PID readings as a stream of ObdData.
     */
    fun data(): Flow<ObdData>
}
