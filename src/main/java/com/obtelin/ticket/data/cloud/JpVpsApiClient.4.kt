/*
 * Fetches the router list from the VPS server and, when the direct call fails at the network
 * level, sets a five-minute window in relayUntil and repeats the request once. Both attempts wrap
 * their outcome in Result: auth, state and argument errors pass through as they are, any other
 * throwable becomes VpsUnreachableException, and cancellation is rethrown. The second attempt's
 * outcome is returned unless it is itself unreachable or a 404/502/503/504, in which case
 * relayUntil is reset and the first error is returned.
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
    /**
     * `GET /routers`. Inclut les routeurs archivés si demandé.
     */
    suspend fun listRouters(includeArchived: Boolean): Result<List<VpsRouter>> {
        val path =
            if (includeArchived) "/routers?archived=1"
            else "/routers"
        val first: Result<List<VpsRouter>> =
            try {
                Result.success(json.decodeFromString<List<VpsRouter>>(http.get(url(path)) { bearer() }.requireText()))
            } catch (e: CancellationException) {
                // Rethrown before the Throwable catch so that coroutine cancellation is never
                // turned into a VpsUnreachableException.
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

        // Pas d'erreur réseau, déjà en mode relais, ou client non configuré :
        // propager le résultat tel quel.
        val error = first.exceptionOrNull()
        // Only an unreachable error leads to the retry. A VpsAuthException, or a decoding
        // IllegalArgumentException from the first call, is returned unchanged, as is any error
        // while viaRelay is true or the client is not configured.
        if (error !is VpsUnreachableException || viaRelay || !isConfigured()) return first

        // Bascule sur le relais pendant 5 minutes, puis retente la requête.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_COOLDOWN_MS

        // This request is the same as the first one but runs after relayUntil has been set.
        val relay: Result<List<VpsRouter>> =
            try {
                Result.success(json.decodeFromString<List<VpsRouter>>(http.get(url(path)) { bearer() }.requireText()))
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
        // Succès relais → on garde le cooldown posé. Panne réseau du relais ou erreur
        // relais 404/502/503/504 → on annule le cooldown et on renvoie l'erreur du
        // serveur direct. Toute autre réponse du relais est renvoyée telle quelle.
        val relayFailure = relay.exceptionOrNull()
        if (
            relayFailure is VpsUnreachableException ||
            (relayFailure is VpsHttpException && relayFailure.statusCode in RELAY_BAD_GATEWAY_CODES)
        ) {
            // Clearing relayUntil keeps the five-minute window from lasting past a failed second
            // attempt.
            relayUntil = 0L
            return first
        }
        // A success, or a VpsHttpException whose status is outside the set, is returned with
        // relayUntil still set 300000 ms ahead.
        return relay
    }
}

/** Codes d'erreur du relais traités comme une indisponibilité. */
private val RELAY_BAD_GATEWAY_CODES = setOf(404, 502, 503, 504)

/** Durée pendant laquelle le relais reste actif après un échec du serveur direct (5 min). */
private const val RELAY_COOLDOWN_MS = 5 * 60 * 1000L
