/*
 * Runs one probe round for the active router and writes the results into Compose state. The
 * connection, auth, services and external probes start together as async children of the receiving
 * scope, and all are awaited before anything is applied.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.remoteActivationError
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.probeAndApply(
    repo: RouterRepository,
    revision: Long,
    clearFeedback: Boolean,
    reachState: androidx.compose.runtime.MutableState<RouterReachability>,
    statusesState: androidx.compose.runtime.MutableState<List<ProtocolStatus>>,
    publicStatusesState: androidx.compose.runtime.MutableState<List<ProtocolStatus>>,
    activatingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>
) {
    // With no active router, nothing is probed and no state changes.
    val router = repo.getActiveRouter() ?: return
    val connectionDeferred = async { probeConnection(repo, router) }
    val authDeferred = async { probeAuthenticated(router, repo) }
    // I servizi si probano in parallelo, anche se l'auth fallisce.
    val servicesDeferred = async { probeServices(repo) }
    val externalDeferred = async { probeExternal(repo) }
    // An auth failure becomes authenticated=false, while its exception is kept for the error
    // message below.
    val authResult = authDeferred.await()
    val reachability = connectionDeferred.await()
        .copy(authenticated = authResult.getOrDefault(false))
    val services = servicesDeferred.await()
    val external = externalDeferred.await()
    // Applica i risultati solo se il provider e la revisione di rete non sono
    // cambiati mentre le probe erano in corso.
    val active = repo.getActiveRouter() ?: return
    // Example: a round started at revision 5 that finishes after the revision has become 6 is
    // discarded as a whole.
    if (active.id != router.id || revision != repo.networkRevision.value) return
    reachState.value = reachability
    statusesState.value = services
    publicStatusesState.value = external
    if (reachability.remote && !activatingState.value) errorState.value = null
    // An auth error replaces a message already shown only when clearFeedback is true.
    if (clearFeedback || errorState.value == null) {
        authResult.exceptionOrNull()?.let { errorState.value = remoteActivationError(it) }
    }
}
