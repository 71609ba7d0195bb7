package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Corrutina que ejecuta la activación del acceso remoto con el estado actual de la pantalla.
 */
internal fun activateRemoteAccessTask(
    repo: RouterRepository,
    activating: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
    wizSteps: MutableState<List<WizStep>>,
    wizVisible: MutableState<Boolean>,
    probeJob: MutableState<Job?>,
    healthJob: MutableState<Job?>,
    localHostInput: MutableState<String>,
    reach: MutableState<RouterReachability?>,
    router: MutableState<RouterConfig?>,
    remoteHostInput: MutableState<String>,
    sshPortInput: MutableState<String>,
    winboxPortInput: MutableState<String>,
    webPortInput: MutableState<String>,
    gwApiPortInput: MutableState<String>,
    gwWinboxPortInput: MutableState<String>,
    gwSshPortInput: MutableState<String>,
    gwWebPortInput: MutableState<String>,
    scope: CoroutineScope,
    probing: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    credBusy: MutableState<Boolean>,
    statuses: MutableState<List<ProtocolStatus>>,
    publicStatuses: MutableState<List<ProtocolStatus>>,
): suspend CoroutineScope.() -> Unit = {
    activateRemoteAccess(
        repo = repo,
        activating = activating,
        error = error,
        message = message,
        wizSteps = wizSteps,
        wizVisible = wizVisible,
        probeJob = probeJob,
        healthJob = healthJob,
        localHostInput = localHostInput,
        reach = reach,
        router = router,
        remoteHostInput = remoteHostInput,
        sshPortInput = sshPortInput,
        winboxPortInput = winboxPortInput,
        webPortInput = webPortInput,
        gwApiPortInput = gwApiPortInput,
        gwWinboxPortInput = gwWinboxPortInput,
        gwSshPortInput = gwSshPortInput,
        gwWebPortInput = gwWebPortInput,
        scope = scope,
        probing = probing,
        busy = busy,
        credBusy = credBusy,
        statuses = statuses,
        publicStatuses = publicStatuses,
    )
}
