/*
 * Keeps one authenticated RouterOS socket that all calls share, and a mutex lets only one transfer
 * use it at a time. connect() only records the target and reloads the last host that answered from
 * routeCache. session() reuses the shared socket when it belongs to the current target. Otherwise
 * it races every endpoint through raceConnect. The winner becomes the shared socket, and its host
 * is cached so the next race gives it a head start.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.RawSocket
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Client de l'API RouterOS : connexion par course multi-endpoints et socket persistante
 * partagée entre les appels.
 */
class RouterOsApiClient(
    private val routeCache: RouteCache = RouteCache.None,
) : MikrotikClient {

    /** Résultat de la course de connexion : session + socket gagnante + endpoint atteint. */
    private class Winner(
        val session: Session,
        val socket: RawSocket,
        val host: String,
        val port: Int,
        val target: RouterConfig,
    )

    /**
     * connect() and disconnect() write this without holding the mutex, and session() reads it
     * inside the lock, so the volatile write is what makes a new target visible there.
     */
    @Volatile
    private var config: RouterConfig? = null

    /**
     * Socket persistante partagée, couverte par [connectionMutex].
     */
    @Volatile
    private var persistent: Winner? = null

    /** Dernière cible qui a répondu (host), persistée via [routeCache]. */
    @Volatile
    private var preferredHost: String? = null

    /**
     * SupervisorJob stops one failing endpoint job from cancelling its siblings or the scope, and
     * disconnect() cancels only the children, so the scope can still launch later races.
     */
    private val ioScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private val connectionMutex = Mutex()

    /** Dernier endpoint qui a répondu (host). */
    val lastConnectedHost: String? get() = preferredHost

    override fun connect(router: RouterConfig) {
        // The result is false when no target was set before, which loads the cached host and
        // closes the socket; a matching target keeps both and only swaps in the new config.
        val sameTarget = config?.sameConnectionTarget(router) == true
        config = router
        if (!sameTarget) {
            // (Re)charge la dernière cible joignable persistée, puis ferme toute socket
            // persistante de l'ancienne cible : elle ne correspond plus au pool d'endpoints.
            preferredHost = routeCache.get(hostKey(router))?.takeIf { it.isNotBlank() }
            // The old socket belongs to other endpoints, so it is closed here, and the next
            // session() call has to race again.
            closePersistent()
        }
    }

    override fun disconnect() {
        config = null
        preferredHost = null
        closePersistent()
        // Cancelling the children stops any race still running, so losing sockets are not left
        // opening for a router the client has dropped.
        ioScope.coroutineContext[Job]?.cancelChildren()
    }

    private fun closePersistent() {
        // runCatching swallows errors from close(), so the next line always runs and the field is
        // always cleared.
        persistent?.let { runCatching { it.socket.close() } }
        persistent = null
    }

    /**
     * Each router gets its own cache entry, for example id 7 gives the key "rt_host_7".
     */
    private fun hostKey(router: RouterConfig): String = "rt_host_${router.id}"

    /**
     * Exécute un bloc avec une session authentifiée (socket persistante, reconnexion lazy +
     * course multi-endpoints au besoin).
     *
     * Mutex ⇒ exclusion mutuelle des transferts. Le block s'exécute sur [Dispatchers.Default].
     * Après une erreur de transport sur la socket persistante, l'opération n'est rejouée via
     * une nouvelle course que si elle est marquée sûre à rejouer.
     */
    private suspend fun <T> session(block: (Session) -> T): T =
        connectionMutex.withLock {
            withContext(Dispatchers.Default) {
                val cfg = config ?: error("Routeur non connecte. Appelez connect() d'abord.")

                // Socket persistante valide pour cette cible ? On réutilise sa session.
                var w = persistent
                // The config may have changed since the socket was opened, so a socket from the
                // old target is closed rather than reused.
                if (w != null && !w.target.sameConnectionTarget(cfg)) {
                    runCatching { w.socket.close() }
                    persistent = null
                    w = null
                }

                if (w != null) {
                    try {
                        // begin() runs on the session's operationSafety before every block, and
                        // its retrySafe flag is what the catch below checks to decide on a replay.
                        w.session.operationSafety.begin()
                        return@withContext block(w.session)
                    } catch (e: RouterTransportException) {
                        // Any transport error drops the socket; if the operation is safe to
                        // replay, control falls through to the race and the block runs again on a
                        // new socket. Other exceptions pass through and keep the socket.
                        closePersistent()
                        // Sûr de rejouer (idempotent) → recharge sur une NOUVELLE socket via
                        // une course. Non sûr → l'erreur remonte telle quelle à l'appelant.
                        if (!w.session.operationSafety.retrySafe) throw e
                        // Sinon : fallthrough vers la course de (re)connexion.
                    }
                }

                // (Re)connexion par course multi-endpoints, ordre optimisé (dernière cible qui
                // a répondu en tête). On retente jusqu'à CONNECT_PASSES avec backoff exponentiel.
                val endpoints = orderedEndpoints(cfg)
                val diag = StringBuilder()
                var lastError: Throwable? = null
                // With three passes the waits are 400 ms after pass 0 (400 shl 0) and 800 ms after
                // pass 1, and there is no wait after the last pass.
                repeat(CONNECT_PASSES) { pass ->
                    val winner = raceConnect(cfg, endpoints, diag) { lastError = it }
                    if (winner != null) {
                        preferredHost = winner.host
                        routeCache.put(hostKey(cfg), winner.host)
                        // The winner is stored before the block runs, so it stays the shared
                        // socket even if the block throws a non-transport error.
                        persistent = winner
                        try {
                            winner.session.operationSafety.begin()
                            return@withContext block(winner.session)
                        } catch (e: RouterTransportException) {
                            // A transport error on a socket that was just raced is not retried, so
                            // an operation runs at most twice.
                            closePersistent(); throw e
                        }
                    }
                    if (pass < CONNECT_PASSES - 1) {
                        delay(RETRY_BASE_DELAY_MS shl pass)
                    }
                }
                // diag holds the failures from every pass, and lastError is the last one reported.
                throw friendlyUnreachable(cfg, endpoints, lastError, diag.toString())
            }
        }

    /**
     * Lance une connexion + login en parallèle sur chaque endpoint et retourne la première
     * session authentifiée ; les autres tâches sont annulées. Retourne null si tous les
     * endpoints échouent (erreurs transmises à [onError], détails consignés dans [diag]).
     */
    private suspend fun raceConnect(
        cfg: RouterConfig,
        endpoints: List<Pair<String, Int>>,
        diag: StringBuilder,
        onError: (Throwable) -> Unit,
    ): Winner? {
        // With no endpoints, every pass fails at once and only the backoff delays are spent before
        // the unreachable error.
        if (endpoints.isEmpty()) return null
        val preferred = preferredHost
        val result = CompletableDeferred<Winner?>()
        val failMutex = Mutex()
        // diag is a plain StringBuilder that several jobs write to, so it, this counter and
        // onError are only used under failMutex.
        var remaining = endpoints.size
        val jobs = endpoints.map { (host, port) ->
            ioScope.launch {
                // L'endpoint préféré part avec une petite avance sur les autres.
                if (preferred != null && host != preferred) delay(PREFERRED_HEAD_START_MS)
                try {
                    val winner = openWinner(cfg, host, port)
                    // Une autre bande a déjà gagné : on libère cette socket.
                    if (!result.complete(winner)) runCatching { winner.socket.close() }
                } catch (e: CancellationException) {
                    // Losers cancelled by the finally block rethrow here, so they are not counted
                    // as failures or written into diag.
                    throw e
                } catch (e: Throwable) {
                    failMutex.withLock {
                        diag.append(host).append(':').append(port).append(" → ")
                            .append(e.message).append(" (").append(e.javaClass.simpleName).append(")\n")
                        onError(e)
                        remaining--
                        // Tous les endpoints ont échoué : la course se termine sans gagnant.
                        if (remaining == 0) result.complete(null)
                    }
                }
            }
        }
        return try {
            result.await()
        } finally {
            // This runs even when the caller cancels the await, so no job keeps dialling after the
            // race is decided.
            jobs.forEach { it.cancel() }
        }
    }

    private companion object {
        const val BULK_CHUNK = 50
        const val CONNECT_PASSES = 3
        const val LOCAL_CONNECT_TIMEOUT_MS = 6000
        const val LOCAL_READ_TIMEOUT_MS = 8000
        const val PREFERRED_HEAD_START_MS = 350L
        const val REMOTE_CONNECT_TIMEOUT_MS = 12000
        const val REMOTE_READ_TIMEOUT_MS = 20000
        const val RETRY_BASE_DELAY_MS = 400L
    }
}
