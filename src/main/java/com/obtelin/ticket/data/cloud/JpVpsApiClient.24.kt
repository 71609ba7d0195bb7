/*
 * Fetches the roaming router list as a Result, turning each request's exception into a typed
 * failure instead of throwing. A first request runs, and only a VpsUnreachableException, while
 * viaRelay is false and isConfigured() holds, leads to a second identical request after relayUntil
 * is pushed five minutes ahead. relayUntil lives in the companion, so every instance shares it,
 * and setting or clearing it here affects later calls.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

// This file is an excerpt of the JpVpsApiClient class. It holds the roaming-router lookup:
// it tries the VPS directly, falls back to the relay when the first attempt is unreachable,
// and restores the first outcome when the relay path is unreachable or answers 404/502/503/504.
// Members used here but declared elsewhere in the class:
//   fun isConfigured(): Boolean
//   private fun url(path: String): String
//   val viaRelay: Boolean
//   private suspend fun HttpResponse.requireText(): String
//   private fun HttpRequestBuilder.bearer()
class JpVpsApiClient constructor(
    private val http: HttpClient,
    private val json: Json,
) {
    suspend fun roamingRouters(): Result<RoamingRouters> {
        val first = try {
            Result.success(
                json.decodeFromString<RoamingRouters>(
                    http.get(url("/roaming/routers")) {
                        bearer()
                    }.requireText()
                )
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not folded into a failed Result.
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            // Serialization errors from kotlinx extend IllegalArgumentException, so a malformed
            // body stays a plain failure and never starts the retry.
            Result.failure(e)
        } catch (e: Throwable) {
            // Anything else, such as a network error, becomes VpsUnreachableException, the only
            // failure that leads to the second attempt.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }
        if (first.exceptionOrNull() is VpsUnreachableException && !viaRelay && isConfigured()) {
            // For example, at a current time of 1,000,000 ms, relayUntil becomes 1,300,000.
            Companion.relayUntil =
                Clock.System.now().toEpochMilliseconds() + RELAY_ROUTE_TTL_MS
            val second = try {
                Result.success(
                    json.decodeFromString<RoamingRouters>(
                        http.get(url("/roaming/routers")) {
                            bearer()
                        }.requireText()
                    )
                )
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
            val secondError = second.exceptionOrNull()
            if (secondError is VpsUnreachableException ||
                secondError is VpsHttpException && secondError.statusCode in setOf(404, 502, 503, 504)
            ) {
                // Clearing relayUntil ends the relay window, and the caller gets the first, direct
                // error rather than the relay's.
                Companion.relayUntil = 0L
                return first
            }
            // Any other outcome, including an auth failure or another HTTP status, is returned
            // unchanged.
            return second
        }
        return first
    }

    companion object {
        /**
         * 5 × 60 × 1000 = 300,000 ms.
         */
        private const val RELAY_ROUTE_TTL_MS = 5 * 60 * 1000L

        var relayUntil: Long = 0L
    }
}
