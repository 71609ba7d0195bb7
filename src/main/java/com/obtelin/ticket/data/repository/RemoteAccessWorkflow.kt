/*
 * Runs remote access setup in a fixed order: local check, server preparation, installation, then
 * verification. Each stage is reported to the progress callback as running, then done or failed.
 * The value from prepare goes unchanged to install, so installation only starts after preparation
 * has finished within its time limit. The first three stages fail by throwing, while verification
 * turns a false result or a timeout into an awaiting-tunnel outcome.
 */
package com.obtelin.ticket.data.repository

import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * T excludes null so that, in the step helper, a null from withTimeoutOrNull can only mean the
 * time limit ran out.
 */
internal suspend fun <T : Any> runRemoteAccessWorkflow(
    checkLocal: suspend () -> Unit,
    prepare: suspend () -> T,
    install: suspend (T) -> Unit,
    verify: suspend () -> Boolean,
    progress: (RemoteAccessProgress) -> Unit,
): RemoteAccessOutcome {
    runRemoteAccessWorkflowStep(
        progress = progress,
        stage = RemoteAccessStage.LocalConnection,
        timeoutMs = 45_000L,
        startText = "Connexion locale et identité du routeur",
        doneText = "Connexion locale authentifiée",
    ) { checkLocal() }
    val plan = runRemoteAccessWorkflowStep(
        progress = progress,
        stage = RemoteAccessStage.Server,
        timeoutMs = 120_000L,
        startText = "Préparation et téléchargement sécurisé depuis Skyvault",
        doneText = "Script complet reçu par le téléphone",
    ) { prepare() }
    runRemoteAccessWorkflowStep(
        progress = progress,
        stage = RemoteAccessStage.Installation,
        timeoutMs = 90_000L,
        startText = "Installation par la connexion locale Wi-Fi",
        doneText = "Fin d’installation confirmée par le routeur",
    ) { install(plan) }
    progress(RemoteAccessProgress(RemoteAccessStage.Verification, RemoteAccessStepState.Running, "Vérification de la connexion API distante"))
    return try {
        // A timeout (null) and a false result both differ from true, so either one yields
        // AwaitingTunnel rather than an exception.
        val connected = withTimeoutOrNull(60_000L) { verify() } == true
        progress(
            RemoteAccessProgress(
                stage = RemoteAccessStage.Verification,
                state = if (connected) RemoteAccessStepState.Done else RemoteAccessStepState.Failed,
                detail = if (connected) "Connexion distante authentifiée" else "Configuration installée ; connexion distante non confirmée. Testez à nouveau avant de réparer.",
            ),
        )
        if (connected) RemoteAccessOutcome.Connected else RemoteAccessOutcome.AwaitingTunnel
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        progress(RemoteAccessProgress(RemoteAccessStage.Verification, RemoteAccessStepState.Failed, remoteActivationError(cause)))
        throw cause
    }
}

private suspend fun <R : Any> runRemoteAccessWorkflowStep(
    progress: (RemoteAccessProgress) -> Unit,
    stage: RemoteAccessStage,
    timeoutMs: Long,
    startText: String,
    doneText: String,
    operation: suspend () -> R,
): R {
    // Running is reported before the operation starts, so each stage is then marked Done or Failed
    // unless it is cancelled.
    progress(RemoteAccessProgress(stage, RemoteAccessStepState.Running, startText))
    return try {
        // Null here only means a timeout; the message depends on the stage, and the exception is
        // caught below and reported as Failed before being rethrown.
        val result = withTimeoutOrNull(timeoutMs) { operation() }
            ?: throw RemoteActivationException(
                when (stage) {
                    RemoteAccessStage.LocalConnection -> "La connexion locale n’a pas été confirmée. Vérifiez le Wi-Fi, l’adresse API et les identifiants."
                    RemoteAccessStage.Server -> "Le serveur n’a pas confirmé la préparation. Aucune installation locale n’a été lancée."
                    else -> "Le délai est dépassé. Le routeur peut encore terminer l’installation : testez l’accès avant de relancer."
                },
            )
        progress(RemoteAccessProgress(stage, RemoteAccessStepState.Done, doneText))
        result
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        progress(RemoteAccessProgress(stage, RemoteAccessStepState.Failed, remoteActivationError(cause)))
        throw cause
    }
}
