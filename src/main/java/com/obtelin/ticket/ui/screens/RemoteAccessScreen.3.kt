/*
 * Runs the remote-access activation for the active router and mirrors its progress into the wizard
 * step list held in Compose state. It first resets the busy, message, success, step and connecting
 * states. It then stops earlier activation and probe jobs and checks that the edited host matches
 * the saved one. Repository progress callbacks set per-step statuses and mark the router as
 * locally reachable once the local connection step is done. Failures become a user message and
 * close out the remaining steps, and the screen is refreshed in every case before a new probe is
 * started.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RemoteAccessOutcome
import com.obtelin.ticket.data.repository.RemoteAccessStage
import com.obtelin.ticket.data.repository.RemoteAccessStepState
import com.obtelin.ticket.data.repository.RemoteActivationException
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.remoteActivationError
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.CancellationException

// Stops the running jobs, activates remote access while reporting progress into the
// wizard steps, then refreshes the screen and probes the router again.
private suspend fun RemoteAccessScreen_activateRemoteAccess(
    repository: RouterRepository,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    success: MutableState<String>,
    wizSteps: MutableState<List<WizStep>>,
    connecting: MutableState<Boolean>,
    activationJob: MutableState<Job?>,
    probeJob: MutableState<Job?>,
    hostField: MutableState<String>,
    reachability: MutableState<RouterReachability?>,
    routerConfig: MutableState<RouterConfig?>,
    refreshA: MutableState<String>,
    refreshB: MutableState<String>,
    refreshC: MutableState<String>,
    refreshD: MutableState<String>,
    refreshE: MutableState<String>,
    refreshF: MutableState<String>,
    refreshG: MutableState<String>,
    refreshH: MutableState<String>,
    scope: CoroutineScope,
    probeFlagA: MutableState<Boolean>,
    probeFlagB: MutableState<Boolean>,
    probeFlagC: MutableState<Boolean>,
    protocolsA: MutableState<List<ProtocolStatus>>,
    protocolsB: MutableState<List<ProtocolStatus>>
) {
    RemoteAccessScreen_lambda_69(busy, true)
    RemoteAccessScreen_lambda_54(message, null)
    RemoteAccessScreen_lambda_51(success, null)
    RemoteAccessScreen_lambda_72(wizSteps, initialWizSteps())
    RemoteAccessScreen_lambda_75(connecting, true)
    try {
        // cancelAndJoin waits until each earlier job has actually finished, so neither can still
        // be writing to these states while the new activation runs.
        RemoteAccessScreen_lambda_83(activationJob)?.cancelAndJoin()
        RemoteAccessScreen_lambda_86(probeJob)?.cancelAndJoin()
        val selected = repository.getActiveRouter()
            ?: throw RemoteActivationException("Sélectionnez un routeur.")
        // Both sides are trimmed, so a host field that differs only by surrounding spaces still
        // counts as saved; any other difference stops activation before the repository is called.
        if (RemoteAccessScreen_lambda_11(hostField).trim() != selected.host.trim()) {
            throw RemoteActivationException("Enregistrez l\u2019adresse locale modifiée avant d\u2019activer l\u2019accès.")
        }
        val result = repository.activateRemoteAccess { progress ->
            if (progress.stage == RemoteAccessStage.LocalConnection &&
                progress.state == RemoteAccessStepState.Done
            ) {
                // With no reachability yet, a default RouterReachability is used as the base, so
                // only localReady is changed to true.
                val current =
                    RemoteAccessScreen_lambda_44(reachability) ?: RouterReachability()
                RemoteAccessScreen_lambda_45(reachability, current.copy(localReady = true))
            }
            val status = when (progress.state) {
                RemoteAccessStepState.Running -> WizStatus.Running
                RemoteAccessStepState.Done -> WizStatus.Done
                RemoteAccessStepState.Failed -> WizStatus.Failed
            }
            // The stage ordinal is used as the step index, so the order of RemoteAccessStage
            // entries must match the order of the steps from initialWizSteps.
            RemoteAccessScreen_setWiz(wizSteps, progress.stage.ordinal, status, progress.detail)
        }
        RemoteAccessScreen_lambda_51(
            success,
            if (result == RemoteAccessOutcome.Connected) {
                "Connexion distante authentifiée. Vous pouvez utiliser les outils ci-dessous."
            } else {
                "Installation envoyée. Le tunnel n\u2019est pas encore confirmé : testez à nouveau avant de réparer."
            }
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown rather than shown as an error, so the finally block still runs
        // but the probe at the end is skipped.
        throw e
    } catch (e: Exception) {
        RemoteAccessScreen_lambda_54(
            message,
            remoteActivationError(e, RemoteAccessScreen_lambda_8(routerConfig)?.host)
        )
        // If no progress ever arrived, every step is still Pending, so step 0 is marked Failed
        // with the message to show where the flow stopped.
        if (RemoteAccessScreen_lambda_71(wizSteps).none { it.status != WizStatus.Pending }) {
            RemoteAccessScreen_setWiz(
                wizSteps,
                0,
                WizStatus.Failed,
                RemoteAccessScreen_lambda_53(message)
            )
        }
        // Steps are closed out, for example [Done, Running, Pending] becomes [Done, Failed,
        // Skipped], with the failed step carrying the error message or an empty string.
        RemoteAccessScreen_lambda_72(
            wizSteps,
            RemoteAccessScreen_lambda_71(wizSteps).map { step ->
                when (step.status) {
                    WizStatus.Running -> step.copy(
                        status = WizStatus.Failed,
                        detail = RemoteAccessScreen_lambda_53(message).orEmpty()
                    )
                    WizStatus.Pending -> step.copy(
                        status = WizStatus.Skipped,
                        detail = "Étape non exécutée"
                    )
                    else -> step
                }
            }
        )
    } finally {
        // This runs on success, on a caught failure and on cancellation, so busy is released and
        // the screen reloads in every case.
        RemoteAccessScreen_lambda_69(busy, false)
        RemoteAccessScreen_refresh(
            repository, routerConfig, hostField,
            refreshA, refreshB, refreshC, refreshD, refreshE, refreshF, refreshG, refreshH
        )
    }
    // This is reached only when no exception escaped, that is after success or a caught failure
    // but never after cancellation.
    RemoteAccessScreen_probe(
        scope, probeFlagA, busy, probeFlagB, probeFlagC, message,
        repository, reachability, protocolsA, protocolsB, routerConfig, activationJob, false
    )
}
