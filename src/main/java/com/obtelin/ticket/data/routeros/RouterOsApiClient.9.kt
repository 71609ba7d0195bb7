/*
 * Sends write commands to a RouterOS router over the API protocol, reading the router settings
 * from `config`, which must be set before any call. Batch adds run in one session and record one
 * result per row in a pre-filled array, so a failure partway through still reports the rows that
 * finished. Set and remove go through `bulk` and are wrapped in `Result`. `runDetached` tries each
 * endpoint in turn, logs in, checks the router's identity before sending the command, and stores
 * the accepted host in `preferredHost`.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.RawSocket
import com.obtelin.ticket.platform.openSocket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RouterOsApiClient : MikrotikClient {

    /**
     * Read on every call. If it is null, `runDetached` fails with an error before opening any
     * socket.
     */
    @Volatile private var config: RouterConfig? = null
    @Volatile private var preferredHost: String? = null

    override suspend fun addRowsBatch(
        path: String,
        rows: List<Map<String, String>>,
    ): Result<List<BatchWriteResult>> {
        // Each slot starts as `Unknown`, so rows that `writeBatch` never reaches keep that state
        // if the session fails midway.
        val results = Array<BatchWriteResult>(rows.size) { BatchWriteResult.Unknown }
        if (rows.isEmpty()) return Result.success(emptyList())
        val outcome = runCatching {
            session { s ->
                s.writeBatch(
                    rows.map { row -> listOf("$path/add") + row.map { (k, v) -> "=$k=$v" } },
                    results,
                )
            }
        }
        val e = outcome.exceptionOrNull()
        // Rethrown so that coroutine cancellation propagates instead of being turned into a
        // `Result`.
        if (e is CancellationException) throw e
        // Routeur injoignable : echec global ; sinon on renvoie le resultat ligne par ligne.
        if (e is RouterUnreachableException) return Result.failure(e)
        // Any other failure still returns success, holding whatever `writeBatch` filled in.
        return Result.success(results.toList())
    }

    override suspend fun setRows(
        path: String,
        ids: List<String>,
        params: Map<String, String>,
    ): Result<Int> = runCatching {
        bulk(path, "set", ids, params)
    }

    override suspend fun removeRows(path: String, ids: List<String>): Result<Int> = runCatching {
        bulk(path, "remove", ids, emptyMap())
    }

    override suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        withContext(Dispatchers.Default) {
            val cfg = config ?: error("Routeur non connecte. Appelez connect() d'abord.")
            val endpoints = orderedEndpoints(cfg)
            val sentence = buildList {
                add(path)
                for ((k, v) in params) add("=$k=$v")
            }
            var lastError: Throwable? = null
            val diag = StringBuilder()
            // A failure before the identity is accepted is logged to `diag`, and the loop moves on
            // to the next endpoint.
            for ((host, p) in endpoints) {
                var socket: RawSocket? = null
                var claimed = false
                try {
                    val (ct, rt) = timeoutsFor(cfg, host)
                    socket = openSocket(host, p, ct, rt, cfg.useTls)
                    val session = Session(socket)
                    session.login(cfg.username, cfg.password)
                    // Verifie l'identite du routeur AVANT d'envoyer la commande.
                    val id = session.readIdentity()
                    if (!cfg.acceptsEndpointIdentity(host, id)) {
                        // For example, a blank identity falls back to the serial number in the
                        // message.
                        val other = id.identity.ifBlank { id.serialNumber }
                        lastError = IllegalStateException(
                            "Autre routeur sur $host ($other)",
                        )
                        diag.append("[$host:$p identite '${id.identity}' refusee] ")
                        socket?.close(); socket = null
                        continue
                    }
                    // `claimed` is set before sending, so a failure inside `talkDetached` is
                    // rethrown rather than resending the sentence to another endpoint.
                    claimed = true; preferredHost = host
                    session.talkDetached(sentence)
                    socket?.close(); socket = null
                    return@withContext
                } catch (t: Throwable) {
                    lastError = t
                    // Hote deja confirme : on propage sans retenter un autre endpoint.
                    if (claimed) throw t
                    diag.append("[$host:$p ${t::class.simpleName}: ${t.message}] ")
                } finally {
                    // Closes the socket on every exit path. The normal paths null it first, so it
                    // is never closed twice.
                    runCatching { socket?.close() }
                }
            }
            // Reached only when every endpoint failed or was refused.
            throw friendlyUnreachable(cfg, endpoints, lastError, diag.toString())
        }
    }

    private companion object
}
