/*
 * Runs the probe again on demand, but only when the screen is idle. It first cancels any probe in
 * flight, then reloads the router and host/port inputs through `refresh`, and starts `probe` with
 * a trailing `false` argument that initialization does not pass.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal suspend fun RemoteAccessScreenReprobe(
    initializing: MutableState<Boolean>,
    activating: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    credBusy: MutableState<Boolean>,
    probeJob: MutableState<Job?>,
    probing: MutableState<Boolean>,
    repo: RouterRepository,
    router: MutableState<RouterConfig?>,
    localHostInput: MutableState<String>,
    remoteHostInput: MutableState<String>,
    sshPortInput: MutableState<String>,
    winboxPortInput: MutableState<String>,
    webPortInput: MutableState<String>,
    gwApiPortInput: MutableState<String>,
    gwWinboxPortInput: MutableState<String>,
    gwSshPortInput: MutableState<String>,
    gwWebPortInput: MutableState<String>,
    scope: CoroutineScope,
    error: MutableState<String?>,
    reach: MutableState<RouterReachability?>,
    statuses: MutableState<List<ProtocolStatus>>,
    publicStatuses: MutableState<List<ProtocolStatus>>,
) {
    // Returns without doing anything while initialization, activation, a general action or a
    // credential operation is running.
    if (initializing.value || activating.value || busy.value || credBusy.value) return
    // The old probe is awaited, not just cancelled, so it cannot write results after the new probe
    // starts.
    probeJob.value?.cancelAndJoin()
    // Resetting after the join means the new probe starts from false, wherever the cancelled one
    // stopped.
    probing.value = false
    refresh(repo, router, localHostInput, remoteHostInput, sshPortInput, winboxPortInput, webPortInput, gwApiPortInput, gwWinboxPortInput, gwSshPortInput, gwWebPortInput)
    probe(scope, probing, activating, busy, credBusy, error, repo, reach, statuses, publicStatuses, router, probeJob, false)
}
