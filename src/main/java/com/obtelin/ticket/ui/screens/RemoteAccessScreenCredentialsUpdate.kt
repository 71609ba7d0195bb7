package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Coroutine block that runs updateCredentials with the screen's state.
private fun updateCredentialsBlock(
    repo: RouterRepository,
    credBusy: MutableState<Boolean>,
    credError: MutableState<String?>,
    credMessage: MutableState<String?>,
    credUsername: MutableState<String>,
    credPassword: MutableState<String>,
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
    scope: kotlinx.coroutines.CoroutineScope,
    probing: MutableState<Boolean>,
    activating: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    reach: MutableState<RouterReachability?>,
    statuses: MutableState<List<ProtocolStatus>>,
    publicStatuses: MutableState<List<ProtocolStatus>>,
    probeJob: MutableState<Job?>
): suspend CoroutineScope.() -> Unit = {
    updateCredentials(
        repo, credBusy, credError, credMessage, credUsername, credPassword, router,
        localHostInput, remoteHostInput, sshPortInput, winboxPortInput, webPortInput,
        gwApiPortInput, gwWinboxPortInput, gwSshPortInput, gwWebPortInput, scope,
        probing, activating, busy, error, reach, statuses, publicStatuses, probeJob
    )
}
