/*
 * Keeps a network boost screen's Compose state in step with the router. runAction runs one user
 * action at a time, guarded by a busy flag: it shows the action's text or error as a message, then
 * refreshes the diagnosis, boost status and tunnel status. reloadIfIdle uses the same kind of flag
 * to refresh the allowed selection. NetBoost and SmartTunnel are rebuilt from the repository on
 * every call rather than kept.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.boost.BoostStatus
import com.obtelin.ticket.data.boost.NetBoost
import com.obtelin.ticket.data.boost.NetDiagnosis
import com.obtelin.ticket.data.boost.Probe
import com.obtelin.ticket.data.boost.SmartTunnel
import com.obtelin.ticket.data.boost.TunnelStatus
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.routerOps
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A new instance is built per call, so nothing carries over between the three reload calls.
 */
private fun netBoost(repository: RouterRepository): NetBoost = NetBoost(routerOps(repository))

private fun smartTunnel(repository: RouterRepository): SmartTunnel =
    SmartTunnel(routerOps(repository))

private fun readInt(state: MutableState<Int>): Int = state.value
private fun writeInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readDiagnosis(state: MutableState<NetDiagnosis?>): NetDiagnosis? = state.value
private fun readBoostStatus(state: MutableState<BoostStatus?>): BoostStatus? = state.value
private fun readTunnelStatus(state: MutableState<TunnelStatus?>): TunnelStatus? = state.value
private fun readProbes(state: MutableState<List<Probe>>): List<Probe> = state.value
private fun readBusy(state: MutableState<Boolean>): Boolean = state.value
private fun writeBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readActive(state: MutableState<Boolean>): Boolean = state.value
private fun writeActive(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMessage(state: MutableState<Pair<String, Boolean>?>): Pair<String, Boolean>? = state.value
private fun readSelection(state: MutableState<Set<String>>): Set<String> = state.value

// Each failed call writes back the value the state already holds.
private suspend fun reload(
    repository: RouterRepository,
    diagnosisState: MutableState<NetDiagnosis?>,
    boostState: MutableState<BoostStatus?>,
    tunnelState: MutableState<TunnelStatus?>
) {
    // Each call is caught on its own, so one failing still lets the later ones run.
    setDiagnosis(diagnosisState, runCatching { netBoost(repository).examine() }.getOrElse { readDiagnosis(diagnosisState) })
    setBoostStatus(boostState, runCatching { netBoost(repository).status() }.getOrElse { readBoostStatus(boostState) })
    setTunnelStatus(tunnelState, runCatching { smartTunnel(repository).status() }.getOrElse { readTunnelStatus(tunnelState) })
}

@Suppress("LongParameterList")
private fun runAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<Pair<String, Boolean>?>,
    repository: RouterRepository,
    diagnosisState: MutableState<NetDiagnosis?>,
    boostState: MutableState<BoostStatus?>,
    tunnelState: MutableState<TunnelStatus?>,
    block: suspend () -> String
) {
    // Returns at once while an earlier action is still running, so a repeated tap cannot start a
    // second block.
    if (readActive(busy)) return
    writeActive(busy, true)
    // Clears the old result before the new action starts.
    setMessage(message, null)
    scope.launch {
        // The Boolean marks success, and a failure with no message shows "erreur".
        runCatching { block() }.onSuccess { setMessage(message, it to true) }
            .onFailure { setMessage(message, (it.message ?: "erreur") to false) }
        // Reload runs after both success and failure, and its errors are swallowed so the flag
        // below is always cleared.
        runCatching { reload(repository, diagnosisState, boostState, tunnelState) }
        writeActive(busy, false)
    }
}

private fun reloadIfIdle(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    repository: RouterRepository,
    selected: MutableState<Set<String>>
) {
    // Starts at most one selection reload at a time.
    if (!readBusy(busy)) {
        writeBusy(busy, true)
        scope.launch { reloadLoop(repository, selected, busy) }
    }
}

private suspend fun reloadLoop(
    repository: RouterRepository,
    selected: MutableState<Set<String>>,
    busy: MutableState<Boolean>
) {
    runCatching {
        // If fetching or rebuilding throws, the selection keeps its previous value.
        selected.value = rebuildAllowed(netBoost(repository).allowState())
    }
    // Cleared on every outcome so the next reloadIfIdle call can start.
    busy.value = false
}
