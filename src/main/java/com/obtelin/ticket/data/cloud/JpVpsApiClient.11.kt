/*
 * Fetches the user's sharing transfers as a Result. Auth, status and parsing errors are returned
 * as they are, and any other throwable is wrapped as VpsUnreachableException. Only that
 * unreachable case starts a retry, and only when viaRelay is false and isConfigured is true. The
 * retry calls setRelayUntil with a five-minute deadline and resends the same request. If the retry
 * is also unreachable or gets 404, 502, 503 or 504, the deadline is reset and the direct failure
 * is returned.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    companion object {
        /** Durée de la re-tentative via relais après une panne directe (5 min). */
        private const val RELAY_FALLBACK_MS: Long = 5 * 60 * 1000L
    }

    /** Transferts de partage visibles par l’utilisateur connecté. */
    suspend fun transfers(): Result<VpsTransfers> {
        val direct = try {
            val response = http.get(url("/sharing/transfers")) { bearer() }
            Result.success(json.decodeFromString<VpsTransfers>(response.requireText()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops. This clause must come before the
            // IllegalStateException one, because the exception extends it and would otherwise be
            // swallowed.
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization decoding errors extend IllegalArgumentException, so malformed
            // JSON is returned unchanged and never triggers the relay.
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }

        // Seul un échec réseau en accès direct déclenche le passage par le relais.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }
        // At a now of 1,000,000 ms, the deadline becomes 1,300,000 ms.
        setRelayUntil(Clock.System.now().toEpochMilliseconds() + RELAY_FALLBACK_MS)

        val relayed = try {
            val response = http.get(url("/sharing/transfers")) { bearer() }
            Result.success(json.decodeFromString<VpsTransfers>(response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }

        // Relais lui aussi injoignable, ou statut 404/502/503/504 : on quitte le
        // mode relais et on rend l’échec de l’accès direct.
        val error = relayed.exceptionOrNull()
        if (error is VpsUnreachableException ||
            error is VpsHttpException && error.statusCode in setOf(404, 502, 503, 504)
        ) {
            // Zero clears the relay deadline at once.
            setRelayUntil(0L)
            return direct
        }
        return relayed
    }
}
