/*
 * Wraps reads and writes of Compose state holders in small top-level functions, so screen code
 * reaches each value through one accessor per kind of value. Setters assign a whole new value to
 * the holder instead of changing a set or list in place. parseTunnelInput keeps three holders in
 * step: the raw tunnel text, the parsed config and the error message are written together on every
 * edit. Internal accessors are visible across the module, and private ones only inside this file.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.obtelin.ticket.data.boost.BoostStatus
import com.obtelin.ticket.data.boost.NetDiagnosis
import com.obtelin.ticket.data.boost.Probe
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.boost.TunnelStatus
import com.obtelin.ticket.data.boost.TunnelWhat
import com.obtelin.ticket.data.boost.WgConf

/**
 * Reading value inside a composable registers the read, so that caller recomposes when the holder
 * changes.
 */
private fun readTunnelText(state: MutableState<String>) = state.value
private fun readTunnelConf(state: MutableState<WgConf?>) = state.value
private fun readTunnelError(state: MutableState<String?>) = state.value
internal fun readTunnelWhat(state: MutableState<TunnelWhat>) = state.value
internal fun readTunnelSelected(state: MutableState<Set<String>>) = state.value
private fun readTunnelOptions(state: MutableState<List<String>>) = state.value
internal fun readTunnelExcluded(state: MutableState<Set<String>>) = state.value
internal fun readTunnelFlag(state: MutableState<Boolean>) = state.value
private fun setTunnelFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readCurrentText(loaded: State<String>) = loaded.value
private fun setDiagnosis(state: MutableState<NetDiagnosis?>, value: NetDiagnosis) { state.value = value }
private fun setBoostStatus(state: MutableState<BoostStatus>, value: BoostStatus) { state.value = value }
private fun setTunnelStatus(state: MutableState<TunnelStatus>, value: TunnelStatus) { state.value = value }
internal fun setProbes(state: MutableState<List<Probe>>, value: List<Probe>) { state.value = value }
/**
 * Passing null clears the shown result.
 */
private fun setActionResult(state: MutableState<Pair<String, Boolean>?>, value: Pair<String, Boolean>?) { state.value = value }
private fun setSelectedKeys(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setBoosterInput(state: MutableState<String>, value: String) { state.value = value }
private fun setBoosterName(state: MutableState<String>, value: String) { state.value = value }
private fun setTunnelText(state: MutableState<String>, value: String) { state.value = value }
private fun setTunnelConf(state: MutableState<WgConf?>, value: WgConf?) { state.value = value }
private fun setTunnelError(state: MutableState<String?>, value: String?) { state.value = value }
private fun setTunnelWhat(state: MutableState<TunnelWhat>, value: TunnelWhat) { state.value = value }
private fun setTunnelSelected(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun setTunnelOptions(state: MutableState<List<String>>, value: List<String>) { state.value = value }
private fun setTunnelExcluded(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }

// Stores the raw text and parses it into a config; a failed parse keeps its message as the error.
private fun parseTunnelInput(
    text: MutableState<String>,
    conf: MutableState<WgConf?>,
    err: MutableState<String?>,
    value: String,
) {
    // The text is stored before parsing, so the field keeps what was typed even when parsing
    // fails.
    text.value = value
    // Blank input, such as three spaces, clears both config and error and never reaches the
    // parser. Otherwise runCatching turns any exception from SmartTunnel.parse into a null config,
    // and the error may still be null if the exception carries no message.
    if (value.isBlank()) {
        conf.value = null
        err.value = null
    } else runCatching { SmartTunnel.parse(value) }
        .onSuccess { conf.value = it; err.value = null }
        .onFailure { conf.value = null; err.value = it.message }
}
