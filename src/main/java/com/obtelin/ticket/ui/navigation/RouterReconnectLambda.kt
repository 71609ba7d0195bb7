/*
 * Runs one reconnect attempt for the active router and drives the shared Compose states the UI
 * shows. Each call bumps reachRequest and keeps the new value as requestId. isCurrentRequest then
 * reports false once a newer attempt or another router has taken over. networkSwitching is cleared
 * in finally on every exit from the try.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.recoverRouterConnection
import com.obtelin.ticket.domain.model.ConnectionKind
import com.obtelin.ticket.domain.model.connectionKind
import com.obtelin.ticket.domain.model.connectionRecoveryMessage
import java.util.concurrent.CancellationException

/** Resynchronise le réseau puis relance la vérification d’accessibilité du routeur actif. */
internal class RouterReconnectLambda(
    private val repo: RouterRepository,
    private val reachRequest: MutableState<Int>,
    private val networkSwitching: MutableState<Boolean>,
    private val reachable: MutableState<Boolean>,
    private val pathKind: MutableState<ConnectionKind>,
    private val networkMessage: MutableState<String?>,
) : suspend (Long) -> Unit {

    override suspend fun invoke(trigger: Long) {
        // For example, 3 becomes 4 and requestId is 4. A later call that raises it to 5 makes this
        // attempt's check false.
        reachRequest.value++
        val requestId = reachRequest.value
        // The counter bump above still happens when no router is active.
        val routerId = repo.activeRouter?.id ?: run { networkSwitching.value = false; return }
        networkSwitching.value = true
        reachable.value = true
        pathKind.value = ConnectionKind.CHECKING
        networkMessage.value = connectionRecoveryMessage(pathKind.value)
        try {
            recoverRouterConnection(
                reset = NetworkChangedLambda(repo),
                probe = ActiveRouterReachabilityLambda(repo, routerId),
                isCurrent = {
                    requestId == reachRequest.value && repo.activeRouter?.id == routerId
                },
                update = { reachability ->
                    reachable.value = reachability?.online != false
                    val activeRouter = repo.activeRouter
                    pathKind.value = when {
                        // Only an explicit online == false marks the router unreachable. A null
                        // reachability keeps it reachable, and a missing router or kind falls back
                        // to CHECKING.
                        activeRouter == null -> ConnectionKind.CHECKING
                        else -> connectionKind(activeRouter, reachability)
                    }
                    networkMessage.value = connectionRecoveryMessage(pathKind.value)
                },
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not handled as a network failure.
            throw error
        } catch (e: Exception) {
            // Échec pendant le basculement réseau : si le site n’a pas changé,
            // annoncer une reprise plutôt qu’une perte de réseau.
            if (repo.activeRouter?.id == routerId) {
                // The fallback applies only while the same router is active, so a newly chosen
                // site's state is left alone.
                reachable.value = true
                pathKind.value = ConnectionKind.CHECKING
                networkMessage.value =
                    "Reconnexion en cours. Les prochaines vérifications reprennent automatiquement."
            }
        } finally {
            // A newer request owns the flag; a stale one leaves it to that request.
            if (requestId == reachRequest.value) networkSwitching.value = false
        }
    }
}
