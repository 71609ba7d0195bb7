/*
 * Fetches the roaming sessions once and, only when that attempt fails as unreachable, sets the
 * shared companion deadline relayUntil five minutes ahead and tries once more. Both attempts sort
 * errors the same way. If the second attempt is also unreachable or answers 404, 502, 503 or 504,
 * relayUntil is reset and the first failure is returned.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// This file shows part of the JpVpsApiClient class: the roaming-sessions lookup,
// which makes one request and retries through the relay when the server is unreachable.
// The members it uses are declared elsewhere in the class:
//   val viaRelay: Boolean
//   fun isConfigured(): Boolean
//   private fun url(path: String): String
//   private suspend fun HttpResponse.requireText(): String
//   private fun HttpRequestBuilder.bearer()
//   companion object { var relayUntil: Long }
class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    suspend fun roamingSessions(): Result<RoamingSessions> {
        val direct: Result<RoamingSessions> = try {
            val response = http.get(url("/roaming/sessions")) { bearer() }
            Result.success(json.decodeFromString<RoamingSessions>(response.requireText()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is never wrapped as unreachable and never starts a
            // retry.
            throw e
        } catch (e: VpsAuthException) {
            // Auth, state and argument errors (kotlinx.serialization decode errors are
            // IllegalArgumentException) pass through unwrapped, so they never trigger the relay.
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Any other throwable counts as unreachable, with a fixed message when it has none.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }

        // A success has no exception, so it returns here, as does any failure when already on the
        // relay or unconfigured.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }

        // Direct call failed: route through the relay for five minutes and retry.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L
        val relayed: Result<RoamingSessions> = try {
            val response = http.get(url("/roaming/sessions")) { bearer() }
            Result.success(json.decodeFromString<RoamingSessions>(response.requireText()))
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

        // Relay unusable too: go back to direct mode and report the original failure.
        val error = relayed.exceptionOrNull()
        // A relayed 503, for example, clears relayUntil, while a relayed success or auth error
        // keeps the five-minute deadline.
        if (error is VpsUnreachableException ||
            (error is VpsHttpException && setOf(404, 502, 503, 504).contains(error.statusCode))
        ) {
            relayUntil = 0L
            return direct
        }
        return relayed
    }
}
