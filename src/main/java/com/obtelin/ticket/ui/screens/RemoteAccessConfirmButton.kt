/*
 * Shows the confirm button of the remote-connection removal prompt. Tapping it closes the prompt
 * and launches removeRemoteConnection in the caller's scope, handing over the screen's hoisted
 * state holders so that routine can drive the busy flags, error and message text, router data,
 * input fields and status lists. The launched Job is kept in actionJob so the screen holds a
 * handle on the running removal.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Keeps no state of its own; every value it reads or writes is a MutableState owned by the caller,
 * so changes made during removal show up on the screen.
 */
@Composable
internal fun ConfirmButton(
    scope: CoroutineScope,
    repo: RouterRepository,
    confirmRemoveRemote: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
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
    credBusy: MutableState<Boolean>,
    reach: MutableState<RouterReachability?>,
    statuses: MutableState<List<ProtocolStatus>>,
    publicStatuses: MutableState<List<ProtocolStatus>>,
    probeJob: MutableState<Job?>,
    actionJob: MutableState<Job?>,
) {
    // The prompt is closed before launching, so it disappears at once rather than staying open
    // while the suspending removal runs.
    TextButton(onClick = {
        confirmRemoveRemote.value = false
        actionJob.value = scope.launch {
            // Each tap starts a new coroutine and overwrites actionJob, so only the latest removal
            // stays referenced there.
            removeRemoteConnection(
                repo, busy, error, message,
                router, localHostInput,
                remoteHostInput, sshPortInput,
                winboxPortInput, webPortInput,
                gwApiPortInput, gwWinboxPortInput,
                gwSshPortInput, gwWebPortInput,
                scope, probing, activating,
                credBusy, reach,
                statuses, publicStatuses,
                probeJob,
            )
        }
    }) { Text("Eliminar") }
}
