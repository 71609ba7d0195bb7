/*
 * Fetches a router's redirections from the VPS API as decoded JSON. If the direct call ends in
 * VpsUnreachableException, it sets the relay deadline and retries once, and an unusable retry
 * clears the deadline and returns the direct failure.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.util.concurrent.CancellationException

import kotlin.Result
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    // ----- Redirections : GET /routers/:id/redirections -----

    suspend fun getRedirections(id: String): Result<VpsRedirectionsResponse> {
        val label = "Connexion au serveur VPS impossible."
        // Auth, state and argument errors keep their own type. Every other error becomes
        // VpsUnreachableException, the only failure that can trigger the retry.
        val directCall: suspend () -> Result<VpsRedirectionsResponse> = {
            try {
                val response = http.get(url("/routers/$id/redirections")) {
                    bearer()
                }
                Result.success(
                    json.decodeFromString(
                        VpsRedirectionsResponse.serializer(),
                        response.requireText(),
                    ),
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation never becomes a failed Result.
                throw e
            } catch (e: VpsAuthException) {
                Result.failure(e)
            } catch (e: IllegalStateException) {
                Result.failure(e)
            } catch (e: IllegalArgumentException) {
                Result.failure(e)
            } catch (e: Throwable) {
                Result.failure(VpsUnreachableException(e.message ?: label, e))
            }
        }
        val directResult = directCall()
        val directFailure = directResult.exceptionOrNull()
        // The first result is returned unchanged on success, on any failure other than
        // VpsUnreachableException, when viaRelay is true, or when isConfigured() is false.
        if (directFailure !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return directResult
        }
        // Reprise unique via le relais, active pour cinq minutes.
        Companion.setRelayUntil(
            Clock.System.now().toEpochMilliseconds() + 5 * 60_000L,
        )
        // The deadline was set to now plus 300,000 ms, and the same lambda then runs again.
        val relayResult = directCall()
        val relayFailure = relayResult.exceptionOrNull()
        if (relayFailure is VpsUnreachableException ||
            relayFailure is VpsHttpException && relayFailure.statusCode in setOf(404, 502, 503, 504)
        ) {
            // Relais inutilisable : on le desactive et on rend l'echec de l'appel direct.
            Companion.setRelayUntil(0L)
            return directResult
        }
        // Any other outcome, success or a different failure, is returned with the deadline left
        // set.
        return relayResult
    }

}
