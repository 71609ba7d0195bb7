/*
 * Fetches one router's credentials as a Result and sorts failures into kinds, so that only an
 * unreachable server leads to a single repeat of the same request. Before the repeat, relayUntil
 * is set five minutes ahead; it is cleared again if the repeat also fails to reach the server. The
 * first attempt's result decides whether the second runs, and the second decides which of the two
 * results the caller gets back.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

// This file shows part of the class JpVpsApiClient: the router credentials lookup, which makes a
// first request, retries through the relay when the server is unreachable, and picks the result.
// Members of the class used here but declared in other parts:
//   fun isConfigured(): Boolean
//   private fun url(path: String): String
//   val viaRelay: Boolean
//   private suspend fun HttpResponse.requireText(): String
//   private fun HttpRequestBuilder.bearer()
//   companion object
class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {

    /** GET the credentials of a router.
     *
     * When the server can't be reached and the client isn't already going through the relay, the
     * relay is switched on for five minutes and the request is retried once. If that retry can't
     * reach the server either (or gets 404/502/503/504), the relay is switched off again and the
     * first failure is returned. */
    suspend fun routerCredentials(routerId: String): Result<VpsCredentials> {
        // Auth errors and IllegalState or IllegalArgument errors are kept as they are, and
        // anything else becomes VpsUnreachableException; kotlinx.serialization decode errors
        // extend IllegalArgumentException, so a malformed body is not treated as unreachable.
        val first = runCatching {
            val response = http.get(url("/sharing/routers/$routerId/credentials")) {
                bearer()
            }
            val creds: VpsCredentials = json.decodeFromString(
                VpsCredentials.serializer(),
                response.requireText(),
            )
            creds
        }.onFailure { t ->
            // Cancellation goes to the caller instead of becoming a failed result.
            if (t is CancellationException) throw t
        }.recoverCatching { t ->
            throw when (t) {
                is VpsAuthException -> t
                is IllegalStateException, is IllegalArgumentException -> t
                else -> VpsUnreachableException(
                    t.message ?: "Connexion au serveur VPS impossible.",
                    cause = t,
                )
            }
        }
        // The code continues only when all of these hold: the first attempt failed with
        // VpsUnreachableException, viaRelay is false and isConfigured() is true. For example, an
        // I/O error wrapped as unreachable, with no relay active, goes on to the repeat.
        if (first.isSuccess ||
            first.exceptionOrNull() !is VpsUnreachableException ||
            viaRelay ||
            !isConfigured()
        ) {
            return first
        }

        // Go through the relay for the next five minutes.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L
        // This repeats the first request with the same error mapping, after relayUntil has been
        // set.
        val second = runCatching {
            val response = http.get(url("/sharing/routers/$routerId/credentials")) {
                bearer()
            }
            val creds: VpsCredentials = json.decodeFromString(
                VpsCredentials.serializer(),
                response.requireText(),
            )
            creds
        }.onFailure { t ->
            if (t is CancellationException) throw t
        }.recoverCatching { t ->
            throw when (t) {
                is VpsAuthException -> t
                is IllegalStateException, is IllegalArgumentException -> t
                else -> VpsUnreachableException(
                    t.message ?: "Connexion au serveur VPS impossible.",
                    cause = t,
                )
            }
        }
        val error = second.exceptionOrNull()
        // && binds tighter than ||, so the status set applies only to VpsHttpException. For
        // example, a 503 on the repeat clears relayUntil and returns the first failure, while an
        // auth failure falls through to the next return.
        if (error is VpsUnreachableException ||
            error is VpsHttpException &&
                error.statusCode in setOf(404, 502, 503, 504)
        ) {
            relayUntil = 0L
            return first
        }
        // This is reached on success of the repeat, or on a failure other than unreachable or one
        // of the listed statuses; relayUntil keeps its five-minute value.
        return second
    }

}
