/*
 * Runs one contender in a connection race over candidate hosts: it opens a socket, logs in, reads
 * the router identity and checks it against the config. Jobs share a CompletableDeferred, a Mutex
 * guarding the diagnostic buffer, and a remaining-jobs counter. The first verified session
 * completes the deferred. Later winners close their socket, and the last job to finish completes
 * the deferred with null.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.data.routeros.RouterOsApiClient.Session
import com.obtelin.ticket.data.routeros.RouterOsApiClient.Winner
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.RawSocket
import com.obtelin.ticket.platform.openSocket
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/**
 * Un job de course : ouvre une socket sur [host], authentifie puis vérifie l'identité du
 * routeur. Le gagnant est le premier à compléter [deferred] ; un job arrivé trop tard ferme
 * sa socket. Chaque échec est noté dans [diag] pour le message final.
 */
@Suppress("LongParameterList")
internal suspend fun RouterOsApiClient.raceConnectJob(
    host: String,
    preferred: String?,
    cfg: RouterConfig,
    port: Int,
    deferred: CompletableDeferred<Winner?>,
    lock: Mutex,
    diag: StringBuilder,
    remaining: Ref.IntRef,
    onError: (Throwable) -> Unit,
) {
    // Les hôtes autres que le préféré partent avec 350 ms de retard.
    if (preferred != null && host != preferred) delay(350L)
    // Declared outside the try so that both the identity-reject path and the error path can close
    // the socket, even when login never succeeded.
    var rawSocket: RawSocket? = null
    var winner: Winner? = null
    var jobError: Throwable? = null
    try {
        val (connectTimeout, readTimeout) = timeoutsFor(cfg, host)
        rawSocket = openSocket(host, port, connectTimeout.toInt(), readTimeout.toInt(), cfg.useTls)
        val session = Session(rawSocket)
        session.login(cfg.username, cfg.password)
        val identity = session.readIdentity()
        // Un autre routeur répond sur cet hôte : le job perd et sa socket est fermée.
        if (!cfg.acceptsEndpointIdentity(host, identity)) {
            onError(IllegalStateException("Autre routeur sur $host (${identity.identity.ifBlank { identity.serialNumber }})"))
            runCatching { rawSocket?.close() }
            lock.withLock { diag.append("[$host:$port identite '${identity.identity}' refusee] ") }
        } else {
            winner = Winner(session, rawSocket, host, port, cfg)
        }
    } catch (e: Throwable) {
        // Failures are recorded rather than rethrown, so the counter below is still decremented
        // for this job.
        jobError = e
    }
    if (jobError != null) {
        onError(jobError)
        runCatching { rawSocket?.close() }
        lock.withLock { diag.append("[$host:$port ${jobError::class.simpleName}: ${jobError.message}] ") }
    }
    // complete returns false when another job already won, and the surplus session's socket is
    // then closed.
    winner?.let { w -> if (!deferred.complete(w)) runCatching { w.socket.close() } }
    // Each job decrements exactly once, whatever its outcome; with three hosts, the third job to
    // finish reads 0. If someone already won, the later complete(null) does nothing.
    val allFailed = lock.withLock { remaining.element -= 1; remaining.element == 0 }
    if (allFailed) deferred.complete(null) // aucun gagnant : la course se conclut sur null
}
