/*
 * Request calls set volatile flags, and requestRead also marks the state as reading; setResult,
 * setCleared and setError replace the whole ObdDtcState in the StateFlow, and only setError resets
 * both flags.
 */
package de.obvevan.driverhud.location

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Globaler Befehlskanal für das Lesen und Löschen von Fehlercodes.
 */
object ObdCommands {
    /** Ausstehender Leseauftrag. */
    @Volatile var readRequested = false
    /** Ausstehender Löschauftrag. */
    @Volatile var clearRequested = false

    private val _state = MutableStateFlow(ObdDtcState())
    val state: StateFlow<ObdDtcState> = _state

    fun requestRead() { _state.value = _state.value.copy(reading = true); readRequested = true }
    fun requestClear() { clearRequested = true }

    fun setResult(
        dtcs: List<String>,
        pending: List<String> = emptyList(),
        permanent: List<String> = emptyList(),
        freeze: String? = null,
    ) {
        _state.value = ObdDtcState(reading = false, dtcs = dtcs, pending = pending,
            permanent = permanent, freeze = freeze, hasRead = true, error = false)
    }

    fun setCleared() {
        _state.value = ObdDtcState(reading = false, error = false, hasRead = true)
    }

    fun setError() {
        // Records an error only while a request is outstanding, so a failure with nothing pending
        // leaves the earlier result visible.
        if (_state.value.reading || clearRequested || readRequested) {
            // Keeps hasRead but drops all earlier codes and freeze data.
            _state.value = ObdDtcState(reading = false, hasRead = _state.value.hasRead, error = true)
        }
        readRequested = false; clearRequested = false
    }

    fun isReadingPending() = _state.value.reading || readRequested || clearRequested
}
