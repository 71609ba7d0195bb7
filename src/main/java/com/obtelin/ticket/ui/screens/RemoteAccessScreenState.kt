/*
 * The remote-access screen's shared routines on its hoisted state: refresh copies the active
 * router into the form fields, probe checks its reachability and protocols (local and through the
 * gateway) one run at a time, loadHealth reads its resource figures, setWiz updates one activation
 * step, and the init check takes the gateway the account's VPS gives the router. accessPathLabel
 * names the management card's access paths.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.probeProtocolsPublicStatus
import com.obtelin.ticket.data.repository.remoteActivationError
import com.obtelin.ticket.domain.model.AccessPath
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.domain.model.SystemResource
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Re-reads the active router and overwrites every field with its saved values. */
internal fun refresh(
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
) {
    val r = repo.activeRouter
    router.value = r
    localHostInput.value = r?.host.orEmpty()
    remoteHostInput.value = r?.vpnHost().orEmpty()
    sshPortInput.value = (r?.sshPort ?: 22).toString()
    winboxPortInput.value = (r?.winboxPort ?: 8291).toString()
    webPortInput.value = (r?.webPort ?: 0).toString()
    gwApiPortInput.value = (r?.remoteApiPort ?: 0).toString()
    gwWinboxPortInput.value = (r?.remoteWinboxPort ?: 0).toString()
    gwSshPortInput.value = (r?.remoteSshPort ?: 0).toString()
    gwWebPortInput.value = (r?.remoteWebPort ?: 0).toString()
}

/**
 * Checks the router's reachability and each protocol, locally and through the gateway, unless a
 * probe, an activation or another operation runs. A [light] probe first clears the error shown.
 */
internal fun probe(
    scope: CoroutineScope,
    probing: MutableState<Boolean>,
    activating: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    credBusy: MutableState<Boolean>,
    error: MutableState<String?>,
    repo: RouterRepository,
    reach: MutableState<RouterReachability?>,
    statuses: MutableState<List<ProtocolStatus>>,
    publicStatuses: MutableState<List<ProtocolStatus>>,
    router: MutableState<RouterConfig?>,
    probeJob: MutableState<Job?>,
    light: Boolean = true,
) {
    if (probing.value || activating.value || busy.value || credBusy.value) return
    val target = router.value ?: repo.activeRouter ?: return
    probing.value = true
    if (light) error.value = null
    probeJob.value = scope.launch {
        try {
            reach.value = repo.checkReachability(target)
            statuses.value = repo.probeProtocols()
            publicStatuses.value =
                if (target.hasGateway()) RouterProtocol.entries.map { repo.probeProtocolsPublicStatus(it, target) } else emptyList()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = remoteActivationError(e, target.host)
        } finally {
            probing.value = false
        }
    }
}

/** Reads the router's resource figures; only the newest load may write them, for the router it started on. */
internal fun loadHealth(
    repo: RouterRepository,
    scope: CoroutineScope,
    activating: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    credBusy: MutableState<Boolean>,
    healthJob: MutableState<Job?>,
    health: MutableState<SystemResource?>,
) {
    if (activating.value || busy.value || credBusy.value) return
    healthJob.value?.cancel()
    val routerId = repo.activeRouter?.id
    healthJob.value = scope.launch {
        val resource = repo.systemResource().getOrNull()
        if (repo.activeRouter?.id == routerId) health.value = resource
    }
}

/** Sets step [index]'s status, and its detail when one is given, in a new list. */
internal fun setWiz(wizSteps: MutableState<List<WizStep>>, index: Int, status: WizStatus, detail: String? = null) {
    wizSteps.value = wizSteps.value.mapIndexed { i, step ->
        if (i == index) step.copy(status = status, detail = detail ?: step.detail) else step
    }
}

/** Takes the gateway and ports that the account's VPS gives the active router. */
internal suspend fun remoteAccessScreenInitCheck(repo: RouterRepository): Result<Boolean> = SyncVpnFromCloudAction(repo)()

/** The name of an access path, as the management card's chips show it. */
internal fun accessPathLabel(path: AccessPath): String = when (path) {
    AccessPath.AUTO -> "Automatique"
    AccessPath.LAN -> "Réseau local"
    AccessPath.VPN -> "VPN distant"
}
