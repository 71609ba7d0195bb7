/*
 * Two suspend handlers for the remote-access screen: one removes the active router's remote
 * connection, the other tests and saves new credentials. Both work on the router that is active
 * when they start, write progress and outcome into the shared MutableState holders, and ignore or
 * reject the result if another router becomes active meanwhile. Each one runs a timed repository
 * call, then refresh on success, and then probe after the busy flag is cleared.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RemoteActivationException
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.remoteActivationError
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.ui.i18n.Strings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun removeRemoteConnection(
    repository: RouterRepository,
    removeBusy: MutableState<Boolean>,
    removeError: MutableState<String?>,
    removeStatus: MutableState<String?>,
    config: MutableState<RouterConfig>,
    remoteHost: MutableState<String>,
    remotePort: MutableState<String>,
    remoteGatewayHttpPort: MutableState<String>,
    remoteGatewayHttpsPort: MutableState<String>,
    remoteUsername: MutableState<String>,
    remotePassword: MutableState<String>,
    rcLabel: MutableState<String>,
    rcNote: MutableState<String>,
    rcStatusDetail: MutableState<String>,
    scope: CoroutineScope,
    probeInFlight: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    credentialsBusy: MutableState<Boolean>,
    reachability: MutableState<RouterReachability?>,
    vpnStatuses: MutableState<List<ProtocolStatus>>,
    probeUnpublishedStatuses: MutableState<List<ProtocolStatus>>,
    probeJob: MutableState<Job?>
) {
    // Capturing only the id lets the check after cleanup notice a site switch. With no active
    // router, the function returns before touching any state and before probe.
    val expectedRouterId = repository.activeRouter?.id ?: return
    removeBusy.value = true
    removeError.value = null
    removeStatus.value = null
    try {
        // A null result means the 90-second limit ran out. It becomes a RemoteActivationException,
        // which the generic catch below turns into removeError.
        val cleanup = withTimeoutOrNull(90_000) {
            runCatching {
                repository.disableRemoteClient().getOrThrow()
                // If fetching the state fails, getOrElse yields true, so the check also fails.
                // Removal is confirmed only when the router positively reports no remote link, and
                // the IllegalStateException stays inside the runCatching result.
                check(!repository.fetchRemoteAccessState().getOrElse { true }) {
                    "Impossible de confirmer l'absence de liaison distante."
                }
            }
        } ?: throw RemoteActivationException("Le nettoyage n\u2019a pas été confirmé à temps. Vérifiez le routeur avant de relancer.")
        // This rethrows a disable or confirmation failure that was captured above, so it reaches
        // the same error path as a timeout.
        cleanup.getOrThrow()
        // This runs before any local setting is cleared, so the remote settings of a newly
        // selected site are never wiped.
        check(repository.activeRouter?.id == expectedRouterId) { "Le site actif a changé" }

        // The local remote host and gateway ports are reset only after the router confirms the
        // removal.
        repository.useRemote = false
        repository.setRemoteHost("", false)
        repository.setRemoteGatewayPorts(0, 0, 0, 0)
        removeStatus.value = Strings.remoteConnectionRemoved
        refresh(
            repository, config, remoteHost, remotePort, remoteGatewayHttpPort, remoteGatewayHttpsPort, remoteUsername, remotePassword,
            rcLabel, rcNote, rcStatusDetail,
        )
    } catch (exc: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being swallowed by the generic catch. In
        // that case probe is also skipped.
        throw exc
    } catch (exc: Exception) {
        removeError.value = remoteActivationError(exc)
    } finally {
        // The busy flag is cleared before probe, which receives removeBusy.
        removeBusy.value = false
    }
    // Probe runs after both success and handled failure.
    probe(
        scope, probeInFlight, refreshing, removeBusy, credentialsBusy, removeError,
        repository, reachability, vpnStatuses, probeUnpublishedStatuses, config, probeJob, false,
    )
}

internal suspend fun updateCredentials(
    repository: RouterRepository,
    credentialsBusy: MutableState<Boolean>,
    credentialsError: MutableState<String?>,
    credentialsStatus: MutableState<String?>,
    credentialsUsername: MutableState<String>,
    credentialsPassword: MutableState<String>,
    config: MutableState<RouterConfig>,
    remoteHost: MutableState<String>,
    remotePort: MutableState<String>,
    remoteGatewayHttpPort: MutableState<String>,
    remoteGatewayHttpsPort: MutableState<String>,
    remoteUsername: MutableState<String>,
    remotePassword: MutableState<String>,
    rcLabel: MutableState<String>,
    rcNote: MutableState<String>,
    rcStatusDetail: MutableState<String>,
    scope: CoroutineScope,
    probeInFlight: MutableState<Boolean>,
    refreshing: MutableState<Boolean>,
    removeBusy: MutableState<Boolean>,
    removeError: MutableState<String?>,
    reachability: MutableState<RouterReachability?>,
    vpnStatuses: MutableState<List<ProtocolStatus>>,
    probeUnpublishedStatuses: MutableState<List<ProtocolStatus>>,
    probeJob: MutableState<Job?>,
) {
    val attempt = repository.activeRouter ?: return
    credentialsBusy.value = true
    credentialsError.value = null
    credentialsStatus.value = null
    // Only the username is trimmed. The password is sent exactly as typed.
    val candidate = attempt.copy(
        username = credentialsUsername.value.trim(),
        password = credentialsPassword.value,
    )
    try {
        // A null result after 30 seconds is thrown and then reported through credentialsError with
        // the router's host.
        val result = withTimeoutOrNull(30_000L) {
            repository.updateCredentials(candidate)
        } ?: throw RemoteActivationException("Le test des identifiants a dépassé 30 secondes. Aucune confirmation reçue.")
        // Ignore the outcome if another site became active meanwhile.
        if (repository.activeRouter?.id != attempt.id) return
        // Success clears just the password field and reloads the screen fields through refresh. A
        // failed Result is formatted with the host captured before the call.
        result.fold(
            onSuccess = {
                credentialsStatus.value = Strings.credentialsUpdated
                credentialsPassword.value = ""
                refresh(
                    repository, config, remoteHost, remotePort, remoteGatewayHttpPort, remoteGatewayHttpsPort, remoteUsername, remotePassword,
                    rcLabel, rcNote, rcStatusDetail,
                )
            },
            onFailure = { credentialsError.value = remoteActivationError(it, attempt.host) },
        )
    } catch (exc: CancellationException) {
        throw exc
    } catch (exc: Exception) {
        credentialsError.value = remoteActivationError(exc, attempt.host)
    } finally {
        credentialsBusy.value = false
    }
    // Unlike the removal path, the trailing argument is left at its default.
    probe(
        scope, probeInFlight, refreshing, removeBusy, credentialsBusy, removeError,
        repository, reachability, vpnStatuses, probeUnpublishedStatuses, config, probeJob,
    )
}
