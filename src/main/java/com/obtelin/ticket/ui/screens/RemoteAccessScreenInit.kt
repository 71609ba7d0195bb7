/*
 * Resets the remote-access screen and brings it back up in a fixed order. It first cancels and
 * waits for every outstanding job, then clears all flags, results and messages and pre-fills the
 * credential fields. It then reloads the router and its inputs, runs a bounded check, reloads
 * again, and starts the probe and health load. The `initializing` flag stays true for this whole
 * sequence, and any queued auto-activation is launched at the end.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.domain.model.SystemResource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun RemoteAccessScreenInit(
    repo: RouterRepository,
    scope: CoroutineScope,
    actionJob: MutableState<Job?>,
    activationJob: MutableState<Job?>,
    probeJob: MutableState<Job?>,
    healthJob: MutableState<Job?>,
    credJob: MutableState<Job?>,
    initializing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    wizVisible: MutableState<Boolean>,
    diagnosis: MutableState<RemoteAccessDiagnosis?>,
    confirmRemoveRemote: MutableState<Boolean>,
    showAdvanced: MutableState<Boolean>,
    showCredentials: MutableState<Boolean>,
    statuses: MutableState<List<ProtocolStatus>>,
    publicStatuses: MutableState<List<ProtocolStatus>>,
    reach: MutableState<RouterReachability?>,
    health: MutableState<SystemResource?>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    credUsername: MutableState<String>,
    credPassword: MutableState<String>,
    credError: MutableState<String?>,
    credMessage: MutableState<String?>,
    credBusy: MutableState<Boolean>,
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
    probing: MutableState<Boolean>,
    activating: MutableState<Boolean>,
    autoActivatePending: MutableState<Boolean>,
    wizSteps: MutableState<List<WizStep>>,
) {
    // Each stored job is cancelled and awaited before any state is reset, so a still-running job
    // cannot write into fields after they have been cleared.
    actionJob.value?.cancelAndJoin()
    activationJob.value?.cancelAndJoin()
    probeJob.value?.cancelAndJoin()
    healthJob.value?.cancelAndJoin()
    credJob.value?.cancelAndJoin()
    // `RemoteAccessScreenReprobe` returns early while this is true, so a manual reprobe cannot
    // interleave with initialization.
    initializing.value = true
    busy.value = false
    wizVisible.value = false
    diagnosis.value = null
    confirmRemoveRemote.value = false
    showAdvanced.value = false
    showCredentials.value = false
    statuses.value = emptyList()
    publicStatuses.value = emptyList()
    reach.value = null
    health.value = null
    error.value = null
    message.value = null
    // Pre-fill credential fields with the saved username.
    val saved = repo.getActiveRouter()
    // With no active router the username falls back to an empty string. The password is always
    // cleared and never pre-filled.
    credUsername.value = saved?.username ?: ""
    credPassword.value = ""
    credError.value = null
    credMessage.value = null
    credBusy.value = false
    refresh(repo, router, localHostInput, remoteHostInput, sshPortInput, winboxPortInput, webPortInput, gwApiPortInput, gwWinboxPortInput, gwSshPortInput, gwWebPortInput)
    // The check gets at most 12 000 ms. On timeout the block is cancelled and yields null, which
    // is ignored, so initialization continues either way.
    withTimeoutOrNull(12000L) {
        remoteAccessScreenInitCheck(repo)
        Unit
    }
    // Reload once more before the first probe.
    refresh(repo, router, localHostInput, remoteHostInput, sshPortInput, winboxPortInput, webPortInput, gwApiPortInput, gwWinboxPortInput, gwSshPortInput, gwWebPortInput)
    probe(scope, probing, activating, busy, credBusy, error, repo, reach, statuses, publicStatuses, router, probeJob)
    loadHealth(repo, scope, activating, busy, credBusy, healthJob, health)
    // The flag is cleared only after `probe` and `loadHealth` have returned.
    initializing.value = false
    // Run a pending auto-activation once.
    if (autoActivatePending.value) {
        // The flag is cleared before launching, so a later initialization will not start a second
        // activation.
        autoActivatePending.value = false
        // Storing the job lets the next initialization cancel and await it at the top.
        activationJob.value = scope.launch {
            activateRemoteAccess(repo, activating, error, message, wizSteps, wizVisible, probeJob, healthJob, localHostInput, reach, router, remoteHostInput, sshPortInput, winboxPortInput, webPortInput, gwApiPortInput, gwWinboxPortInput, gwSshPortInput, gwWebPortInput, scope, probing, busy, credBusy, statuses, publicStatuses)
        }
    }
}
