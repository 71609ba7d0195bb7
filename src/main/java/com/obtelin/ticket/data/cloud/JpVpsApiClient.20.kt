/*
 * Reserves a number of tickets on the VPS quota service and decodes the granted quota, returning
 * every outcome as a Result rather than throwing. The request is posted once. Only a failure
 * wrapped as VpsUnreachableException can lead to a second attempt, and only when the client is
 * configured and not already on the relay. Before that attempt relayUntil is pushed five minutes
 * ahead, and it is reset to zero if the second attempt also fails at the transport or gateway
 * level.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

// This file shows part of the JpVpsApiClient class: the ticket reservation call, which sends
// the request directly and, if the server cannot be reached, retries once through the relay.
// Members used here and declared elsewhere in the class:
//   fun isConfigured(): Boolean
//   private fun url(path: String): String
//   val viaRelay: Boolean
//   private suspend fun HttpResponse.requireText(): String
//   private fun HttpRequestBuilder.bearer()
//   companion object (relayUntil)
class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {

    /**
     * Cancellation is the only outcome that escapes as an exception. Authentication, state and
     * argument errors keep their own types, and everything else becomes VpsUnreachableException.
     */
    suspend fun reserveTickets(routerId: String?, count: Int): Result<VpsTicketQuota> {
        val direct: Result<VpsTicketQuota> = try {
            val response = http
                .post("${url("/quota/tickets/reserve")}") {
                    bearer()
                    contentType(ContentType.Application.Json)
                    // The router id is sent as a number when it parses: "12" becomes 12, while
                    // "abc" or null is sent as null.
                    setBody(
                        json.encodeToString(
                            VpsQuotaRequest.serializer(),
                            VpsQuotaRequest(count, routerId?.toIntOrNull()),
                        ),
                    )
                }
            val raw = response.requireText()
            Result.success(json.decodeFromString(VpsTicketQuota.serializer(), raw))
        } catch (error: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into a
            // failed Result that would look like an unreachable server.
            throw error
        } catch (error: VpsAuthException) {
            Result.failure(error)
        } catch (error: IllegalStateException) {
            Result.failure(error)
        } catch (error: IllegalArgumentException) {
            // Decoding errors from kotlinx.serialization extend IllegalArgumentException, so a
            // malformed body lands here and never triggers the relay attempt.
            Result.failure(error)
        } catch (error: Throwable) {
            // The message falls back to a fixed text when the cause has none, so the wrapper
            // always carries a message.
            Result.failure(VpsUnreachableException(error.message ?: "Connexion au serveur VPS impossible.", error))
        }

        // Success, or any failure other than unreachable, returns at once. The same happens when
        // already on the relay or not configured, so the second attempt never runs more than once
        // per call.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }

        // Stay on the relay for the next five minutes.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L

        val relayed: Result<VpsTicketQuota> = try {
            val response = http
                .post("${url("/quota/tickets/reserve")}") {
                    bearer()
                    contentType(ContentType.Application.Json)
                    setBody(
                        json.encodeToString(
                            VpsQuotaRequest.serializer(),
                            VpsQuotaRequest(count, routerId?.toIntOrNull()),
                        ),
                    )
                }
            // The same request body is rebuilt and posted again after relayUntil has been set.
            Result.success(json.decodeFromString(VpsTicketQuota.serializer(), response.requireText()))
        } catch (relayError: CancellationException) {
            throw relayError
        } catch (relayError: VpsAuthException) {
            Result.failure(relayError)
        } catch (relayError: IllegalStateException) {
            Result.failure(relayError)
        } catch (relayError: IllegalArgumentException) {
            Result.failure(relayError)
        } catch (relayError: Throwable) {
            Result.failure(VpsUnreachableException(relayError.message ?: "Connexion au serveur VPS impossible.", relayError))
        }

        // The relay could not serve the call either: stop preferring it and report the
        // direct failure. Any other answer from the relay is returned as is.
        val relayError = relayed.exceptionOrNull()
        // For example, a relay answer with status 503 clears relayUntil and returns the direct
        // failure, while a 500 is returned as the relayed result.
        if (relayError is VpsUnreachableException ||
            (relayError is VpsHttpException &&
                setOf(404, 502, 503, 504).contains(relayError.statusCode))
        ) {
            relayUntil = 0L
            return direct
        }
        return relayed
    }
}
