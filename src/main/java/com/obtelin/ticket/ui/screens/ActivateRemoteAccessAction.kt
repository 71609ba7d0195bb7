/*
 * Bundles the repository, the coroutine scope and every piece of screen state that remote-access
 * activation reads or writes, so a caller can start it with one suspend call. Each field is a
 * shared MutableState holder, so anything activateRemoteAccess assigns into them is seen by
 * everyone else reading the same instances.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holders must be the screen's own instances, because newly created ones would receive updates
 * that nothing reads.
 */
internal class ActivateRemoteAccessAction(
    private val repository: RouterRepository,
    private val activating: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val message: MutableState<String?>,
    private val wizSteps: MutableState<List<WizStep>>,
    private val wizVisible: MutableState<Boolean>,
    private val probeJob: MutableState<Job?>,
    private val healthJob: MutableState<Job?>,
    private val localHostInput: MutableState<String>,
    private val reach: MutableState<RouterReachability?>,
    private val router: MutableState<RouterConfig?>,
    private val remoteHostInput: MutableState<String>,
    private val sshPortInput: MutableState<String>,
    private val winboxPortInput: MutableState<String>,
    private val webPortInput: MutableState<String>,
    private val gwApiPortInput: MutableState<String>,
    private val gwWinboxPortInput: MutableState<String>,
    private val gwSshPortInput: MutableState<String>,
    private val gwWebPortInput: MutableState<String>,
    private val scope: CoroutineScope,
    private val probing: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val credBusy: MutableState<Boolean>,
    private val statuses: MutableState<List<ProtocolStatus>>,
    private val publicStatuses: MutableState<List<ProtocolStatus>>,
) {
    suspend operator fun invoke() {
        // Arguments are passed by position in constructor order. Many share a type, such as nine
        // MutableState<String> inputs and two Job holders, so swapping two of them still compiles
        // but sends values to the wrong parameter.
        activateRemoteAccess(repository, activating, error, message, wizSteps, wizVisible, probeJob, healthJob, localHostInput, reach, router, remoteHostInput, sshPortInput, winboxPortInput, webPortInput, gwApiPortInput, gwWinboxPortInput, gwSshPortInput, gwWebPortInput, scope, probing, busy, credBusy, statuses, publicStatuses)
    }
}
