/*
 * Fetches roaming vouchers from the VPS. If the direct request fails as unreachable, it opens a
 * timed relay window and retries once. Each attempt returns a Result rather than throwing, except
 * on coroutine cancellation. The direct result is kept, and if the relay is unavailable too, the
 * window is closed and the direct result is returned.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// This file is an excerpt of JpVpsApiClient. It holds the roaming voucher request:
// the fetch itself, the relay fallback when the VPS cannot be reached, and the
// restoring of the first result when the retry also fails.
//
// Members used here but declared elsewhere in the class:
//   fun isConfigured(): Boolean
//   private fun url(path: String): String
//   val viaRelay: Boolean
//   private suspend fun HttpResponse.requireText(): String
//   private fun HttpRequestBuilder.bearer()
//   var relayUntil: Long (in the companion object)
class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    /**
     * Bons d'itinérance, servis par le VPS directement avec repli sur le relai
     * si le VPS est injoignable.
     */
    suspend fun roamingVouchers(): Result<RoamingVouchers> {
        // Catch order matters here. Auth, state and argument errors pass through unchanged.
        // Because kotlinx.serialization's SerializationException extends IllegalArgumentException,
        // a malformed body stays a decode error and never triggers the relay.
        val directResult = try {
            val response = http.get(url("/roaming/vouchers")) {
                bearer()
            }
            Result.success(json.decodeFromString<RoamingVouchers>(response.requireText()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a
            // failed Result.
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Any other throwable becomes VpsUnreachableException, the only failure type that
            // leads to the relay retry.
            Result.failure(
                VpsUnreachableException(
                    e.message ?: "Connexion au serveur VPS impossible.",
                    e,
                )
            )
        }
        if (directResult.exceptionOrNull() !is VpsUnreachableException) return directResult

        // Repli : on ouvre une fenêtre de relai et on retente une fois.
        if (viaRelay || !isConfigured()) return directResult
        // With RELAY_WINDOW_MS at 300,000, a call at epoch 1,000,000 ms sets relayUntil to
        // 1,300,000.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_WINDOW_MS
        val relayResult = try {
            val response = http.get(url("/roaming/vouchers")) {
                bearer()
            }
            Result.success(json.decodeFromString<RoamingVouchers>(response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(
                VpsUnreachableException(
                    e.message ?: "Connexion au serveur VPS impossible.",
                    e,
                )
            )
        }
        val relayError = relayResult.exceptionOrNull()
        // Only an unreachable error or HTTP 404, 502, 503 or 504 counts as no relay. Any other
        // relay outcome, success or an error such as an auth failure, is returned as is and leaves
        // the window open.
        val relayAlsoUnavailable = relayError is VpsUnreachableException ||
            (relayError is VpsHttpException && relayError.statusCode in setOf(404, 502, 503, 504))
        return if (relayAlsoUnavailable) {
            // Le relai n'est pas disponible non plus : on ferme la fenêtre de relai
            // et on renvoie le résultat de l'appel direct.
            relayUntil = 0L
            directResult
        } else {
            relayResult
        }
    }

    companion object {
        // Durée de la fenêtre de relai (5 minutes).
        private const val RELAY_WINDOW_MS = 5 * 60 * 1000L
    }
}
