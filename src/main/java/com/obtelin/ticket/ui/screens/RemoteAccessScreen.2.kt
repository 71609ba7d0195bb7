/*
 * Holds the remote-access screen's form fields and check results in remembered Compose state,
 * seeded from the repository's active router. Long-running work is launched on one
 * composition-bound scope, and each launch hands setter lambdas to helper functions that write
 * results back into this state. Busy flags such as probing, checkingProtocols, diagnosing and
 * scanning gate the actions against each other. The wizard step list is replaced whole on every
 * update so that Compose sees the change.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.domain.model.SystemResource
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun RemoteAccessScreen(
    contentPadding: PaddingValues,
    repository: RouterRepository
) {
    var routerConfig by remember { mutableStateOf(repository.activeRouter) }
    // With no active router every text field starts blank, except the SSH and winbox ports, which
    // fall back to 22 and 8291.
    var host by remember { mutableStateOf(routerConfig?.host.orEmpty()) }
    var vpnHost by remember { mutableStateOf(routerConfig?.vpnHost().orEmpty()) }
    var sshPort by remember { mutableStateOf((routerConfig?.sshPort ?: 22).toString()) }
    var winboxPort by remember { mutableStateOf((routerConfig?.winboxPort ?: 8291).toString()) }
    // A missing or non-positive web port shows as blank, so a stored 0 gives "" rather than "0".
    var webPort by remember { mutableStateOf((routerConfig?.webPort ?: 0).takeIf { it > 0 }?.toString().orEmpty()) }
    var remoteApiPort by remember { mutableStateOf(routerConfig?.remoteApiPort?.toString().orEmpty()) }
    var remoteWinboxPort by remember { mutableStateOf(routerConfig?.remoteWinboxPort?.toString().orEmpty()) }
    var remoteSshPort by remember { mutableStateOf(routerConfig?.remoteSshPort?.toString().orEmpty()) }
    var remoteWebPort by remember { mutableStateOf(routerConfig?.remoteWebPort?.toString().orEmpty()) }
    var protocols by remember { mutableStateOf<List<ProtocolStatus>>(emptyList()) }
    var protocolHistory by remember { mutableStateOf<List<ProtocolStatus>>(emptyList()) }
    var reachability by remember { mutableStateOf<RouterReachability?>(null) }
    var systemResource by remember { mutableStateOf<SystemResource?>(null) }
    var statusText by remember { mutableStateOf("") }
    var probeMessage by remember { mutableStateOf<String?>(null) }

    var diagnosing by remember { mutableStateOf(false) }
    var probing by remember { mutableStateOf(false) }
    var loadingHealth by remember { mutableStateOf(false) }
    var checkingReachability by remember { mutableStateOf(false) }
    var checkingProtocols by remember { mutableStateOf(false) }
    var wizSteps by remember { mutableStateOf(buildWizSteps()) }
    var wizBusy by remember { mutableStateOf(false) }
    var wizRunning by remember { mutableStateOf(false) }
    var diagnosis by remember { mutableStateOf<RemoteAccessDiagnosis?>(null) }
    var probeJob by remember { mutableStateOf<Job?>(null) }
    var healthJob by remember { mutableStateOf<Job?>(null) }
    var diagnosisJob by remember { mutableStateOf<Job?>(null) }
    var refreshing by remember { mutableStateOf(false) }
    var saveJob by remember { mutableStateOf<Job?>(null) }
    var saving by remember { mutableStateOf(false) }
    var addressInput by remember { mutableStateOf("") }
    var portInput by remember { mutableStateOf("") }
    var scanning by remember { mutableStateOf(false) }
    var nameInput by remember { mutableStateOf("") }
    var tagInput by remember { mutableStateOf("") }
    var scanJob by remember { mutableStateOf<Job?>(null) }
    // Jobs launched here are cancelled when the screen leaves composition, so a helper still
    // running then stops writing to this state.
    val probeScope = rememberCoroutineScope()

    // Re-reads the active router and overwrites every field, discarding any unsaved edits. Unlike
    // the initial seeding, an unset web or remote port becomes the text "0" here, not a blank.
    fun refresh() {
        routerConfig = repository.activeRouter
        host = routerConfig?.host.orEmpty()
        vpnHost = routerConfig?.vpnHost().orEmpty()
        sshPort = (routerConfig?.sshPort ?: 22).toString()
        winboxPort = (routerConfig?.winboxPort ?: 8291).toString()
        webPort = (routerConfig?.webPort ?: 0).toString()
        remoteApiPort = (routerConfig?.remoteApiPort ?: 0).toString()
        remoteWinboxPort = (routerConfig?.remoteWinboxPort ?: 0).toString()
        remoteSshPort = (routerConfig?.remoteSshPort ?: 0).toString()
        remoteWebPort = (routerConfig?.remoteWebPort ?: 0).toString()
    }

    // Skipped while another probe, protocol check, diagnosis or scan is running.
    fun probe(runLightProbe: Boolean = true) {
        if (probing || checkingProtocols || diagnosing || scanning) return
        // A non-light run keeps the previous probe message on screen, so the result of an earlier
        // light probe stays visible.
        if (runLightProbe) {
            probeMessage = null
        }
        // The flag is set before launching, so a second call made before the coroutine starts
        // already hits the guard above.
        probing = true
        probeJob = probeScope.launch {
            runProbe(
                repository = repository,
                runLightProbe = runLightProbe,
                reachability = { reachability = it },
                protocols = { protocols = it },
                protocolHistory = { protocolHistory = it },
                checkingProtocols = { checkingProtocols = it },
                probeMessage = { probeMessage = it },
                routerConfig = { routerConfig = it },
                probing = { probing = it }
            )
        }
    }

    fun loadHealth() {
        if (checkingProtocols || diagnosing || scanning) return
        // Only the newest health load may write systemResource, because any earlier job is
        // cancelled first.
        healthJob?.cancel()
        // The id is read when the call is made, so the load targets the router that was active at
        // that moment.
        val routerId = repository.activeRouter?.id
        healthJob = probeScope.launch {
            loadHealthData(
                repository = repository,
                routerId = routerId,
                systemResource = { systemResource = it }
            )
        }
    }

    // A null detail keeps the step's existing detail; for example, setWiz(1, status) changes only
    // step 1's status. An index outside the list changes nothing.
    fun setWiz(index: Int, status: WizStatus, detail: String? = null) {
        val newList = wizSteps.mapIndexed { i, step ->
            if (i == index) step.copy(status = status, detail = detail ?: step.detail)
            else step
        }
        // Assigning a new list, instead of changing the old one in place, is what lets Compose
        // detect the update and recompose.
        wizSteps = newList
    }
}
