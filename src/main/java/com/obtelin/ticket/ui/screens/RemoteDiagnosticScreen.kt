/*
 * Compose screen for the active router: it checks whether remote access is feasible, measures
 * latency, and removes the remote connection. Each action goes through runAction, which allows one
 * action at a time, stops it after 45 seconds and shows any failure as text. Results, errors and
 * the busy flag live in remembered state that the layout reads. When the active router id changes,
 * a LaunchedEffect cancels the running action and clears all results. Removal runs only after the
 * user confirms it in a dialog.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.koin.compose.koinInject
import com.obtelin.ticket.data.repository.RemoteActivationException
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.remoteActivationError
import com.obtelin.ticket.data.repository.removeRemoteConfig
import com.obtelin.ticket.domain.model.PingStats
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

@Composable
fun RemoteDiagnosticScreen(
    onOpenRemoteAccess: () -> Unit = {},
) {
    val repository = koinInject<RouterRepository>()
    val scope = rememberCoroutineScope()
    val activeRouterIdState = repository.activeRouterId.collectAsState()
    val activeRouterId by activeRouterIdState

    // Holds the running action's coroutine so a router change can cancel it. Otherwise a late
    // result could land on the next router's screen.
    val actionJob = remember { mutableStateOf<Job?>(null) }
    val remoteDiag = remember { mutableStateOf<RemoteAccessDiagnosis?>(null) }
    val remoteDiagError = remember { mutableStateOf<String?>(null) }
    val remotePing = remember { mutableStateOf<PingStats?>(null) }
    val remoteBusy = remember { mutableStateOf(false) }
    val confirmRemoveRemote = remember { mutableStateOf(false) }
    val removeMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on activeRouterId, so it runs on first composition and again on every switch.
    // cancelAndJoin waits for the old job's finally block to finish before the reset, so the old
    // job cannot write state after the clear.
    LaunchedEffect(activeRouterId) {
        actionJob.value?.cancelAndJoin()
        remoteDiag.value = null
        remotePing.value = null
        remoteDiagError.value = null
        removeMessage.value = null
        remoteBusy.value = false
        confirmRemoveRemote.value = false
    }

    fun runAction(block: suspend () -> Unit) =
        runRemoteAction(scope, remoteBusy, activeRouterIdState, remoteDiagError, removeMessage, actionJob, block)

    // If there is no active router or it has no id, the function returns quietly. runAction then
    // treats this as success, and no message is shown.
    suspend fun removeRemoteCleanly() {
        val activeRouter = repository.activeRouter ?: return
        val routerId = activeRouter.id ?: return
        repository.removeRemoteConfig().getOrThrow()
        // If the active site changed during the removal call, this throws. Local settings are left
        // untouched and the message appears as the error text.
        check(repository.activeRouter?.id == routerId) { "Le site actif a changé" }
        // Local remote settings are cleared only after the router-side removal succeeded. A failed
        // removal therefore keeps them intact.
        repository.setUseRemote(false)
        repository.setRemoteHost("", writePrinterIps = false)
        repository.setRemoteGatewayPorts(0, 0, 0, 0)
        removeMessage.value = Strings.remoteConnectionRemoved
        remoteDiag.value = null
        remotePing.value = null
    }

    val screenScroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(screenScroll)
            .imePadding()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        JpScreenHeader(Strings.remoteDiagnosticTitle)
        Text(
            text = Strings.remoteDiagnosticHint,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        remoteDiagError.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        removeMessage.value?.let {
            Text(it, color = ObteLinColors.success, style = MaterialTheme.typography.bodySmall)
        }

        JpCard(containerColor = ObteLinColors.surfaceElevated) {
            RemoteDiagnosticScreenColumnContent(
                activeRouterIdState, scope, repository, remoteBusy, remoteDiag, remoteDiagError, removeMessage,
                actionJob, remotePing,
            )
        }

        JpCard {
            JpPrimaryButton(
                text = Strings.goToRemoteAccess,
                onClick = onOpenRemoteAccess,
                enabled = !remoteBusy.value,
            )
            // The button only opens the confirmation dialog. The removal itself starts from the
            // dialog's confirm button.
            OutlinedButton(
                onClick = { confirmRemoveRemote.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !remoteBusy.value,
                shape = MaterialTheme.shapes.medium,
            ) { Text(Strings.removeRemoteConnection) }
        }

        if (confirmRemoveRemote.value) {
            AlertDialog(
                onDismissRequest = { confirmRemoveRemote.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmRemoveRemote.value = false
                        runAction {
                            // The dialog is closed before the action starts. runAction still drops
                            // the request if another action is already busy.
                            removeRemoteCleanly()
                        }
                    }) { Text(Strings.removeRemoteConnection) }
                },
                dismissButton = { TextButton(onClick = { confirmRemoveRemote.value = false }) { Text(Strings.cancel) } },
                title = { Text(Strings.removeRemoteConnection) },
                text = { Text(Strings.removeRemoteConnectionConfirm) },
            )
        }
    }
}

/**
 * Runs one diagnostic action at a time on the screen's holders (the checks of
 * RemoteDiagnosticScreenColumnContent and the screen's removal).
 */
internal fun runRemoteAction(
    scope: CoroutineScope,
    remoteBusy: MutableState<Boolean>,
    activeRouterId: State<String?>,
    remoteDiagError: MutableState<String?>,
    removeMessage: MutableState<String?>,
    actionJob: MutableState<Job?>,
    block: suspend () -> Unit,
) {
    // A tap while an action is running, or while no router is active, is ignored. This keeps
    // at most one repository call in flight.
    if (remoteBusy.value || activeRouterId.value == null) return
    remoteBusy.value = true
    remoteDiagError.value = null
    removeMessage.value = null
    actionJob.value = scope.launch {
        try {
            // block returns Unit, so a finished call always gives a non-null value. Only the
            // 45_000 ms timeout (45 s) gives null, which is then reported as an error.
            val completed = withTimeoutOrNull(45_000) { block() }
            if (completed == null) {
                throw RemoteActivationException(
                    "Le diagnostic n’a pas été confirmé à temps. Vérifiez la connexion avant de relancer.",
                )
            }
        } catch (cancel: kotlinx.coroutines.CancellationException) {
            // CancellationException is itself an Exception, so this catch must come before the
            // general one. Cancellation from a router change or from leaving the screen is
            // rethrown and never shown as an error.
            throw cancel
        } catch (e: Exception) {
            // The message built from the failure by remoteActivationError is shown in error
            // colour above the cards.
            remoteDiagError.value = remoteActivationError(e)
        } finally {
            // Runs on success, failure, timeout and cancellation alike, so the buttons are
            // always enabled again.
            remoteBusy.value = false
        }
    }
}

/** The feasibility check of RemoteDiagnosticScreenColumnContent. */
internal fun checkFeasibility(
    repository: RouterRepository,
    remoteDiag: MutableState<RemoteAccessDiagnosis?>,
    scope: CoroutineScope,
    remoteBusy: MutableState<Boolean>,
    activeRouterId: State<String?>,
    remoteDiagError: MutableState<String?>,
    removeMessage: MutableState<String?>,
    actionJob: MutableState<Job?>,
) {
    // getOrThrow turns a failed Result into an exception, which runRemoteAction then catches and
    // shows.
    runRemoteAction(scope, remoteBusy, activeRouterId, remoteDiagError, removeMessage, actionJob) {
        remoteDiag.value = repository.diagnoseRemoteAccess().getOrThrow()
    }
}

/** The detailed ping of RemoteDiagnosticScreenColumnContent: eight probes to the VPN host (else 8.8.8.8). */
internal fun runProfessionalPing(
    repository: RouterRepository,
    remotePing: MutableState<PingStats?>,
    scope: CoroutineScope,
    remoteBusy: MutableState<Boolean>,
    activeRouterId: State<String?>,
    remoteDiagError: MutableState<String?>,
    removeMessage: MutableState<String?>,
    actionJob: MutableState<Job?>,
) {
    // The target is read at tap time, before the action starts. A missing or blank VPN host
    // falls back to the literal 8.8.8.8.
    val target = repository.activeRouter?.vpnHost()?.trim()?.takeIf { it.isNotBlank() } ?: "8.8.8.8"
    runRemoteAction(scope, remoteBusy, activeRouterId, remoteDiagError, removeMessage, actionJob) {
        remotePing.value = repository.pingStats(target, 8).getOrThrow()
    }
}
