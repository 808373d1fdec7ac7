package de.obvevan.driverhud.location

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Extended OBD data: read requests, results and errors.
 *
 * [pack] and [readRequested] are volatile because they are written and read
 * from different threads.
 */
object ObdExtended {

    data class ExtValue(val ecu: String, val name: String, val value: String, val unit: String)
    data class EcuDtc(val ecu: String, val codes: List<String>)

    data class State(
        val reading: Boolean = false,
        val hasRead: Boolean = false,
        val values: List<ExtValue> = emptyList(),
        val ecuDtcs: List<EcuDtc> = emptyList(),
        val error: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** Pack, for which a read was last requested. */
    @Volatile var pack: VehiclePack? = null

    /** Pending read request. */
    @Volatile var readRequested: Boolean = false

    fun requestRead(activePack: VehiclePack) {
        pack = activePack
        _state.value = _state.value.copy(reading = true, error = false)
        // Set last, after pack and state, so a thread that sees the volatile flag as true also
        // sees the new pack.
        readRequested = true
    }

    /** Stores a read result (sets "hasRead" — also without values). */
    fun setResult(values: List<ExtValue>, ecuDtcs: List<EcuDtc>) {
        // A fresh State also clears error. readRequested is left as it is here.
        _state.value = State(reading = false, hasRead = true, values = values, ecuDtcs = ecuDtcs)
    }

    /** Marks the read as failed. */
    fun setError() {
        // Only end a waiting read (request still pending) —
        // otherwise an existing result is left untouched.
        if (_state.value.reading || readRequested) {
            _state.value = _state.value.copy(reading = false, error = true)
        }
        // This is cleared even when nothing was waiting, so isPending() is false after any
        // setError().
        readRequested = false
    }

    /** True while a read is requested or running. */
    fun isPending(): Boolean = _state.value.reading || readRequested
}
