/*
 * Sends a router-transfer offer to the VPS API and retries once through a relay when the server
 * cannot be reached. attemptOffer makes a single request and turns every failure into a Result, so
 * offerTransfer can choose whether to retry by exception type alone. The relay window is shared
 * state changed through setRelayUntil, so it affects later calls too.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    /** Offre le transfert des routeurs à un destinataire par e-mail
     *  (POST /sharing/transfers). En cas d'échec réseau, réessaie une fois via le relais. */
    suspend fun offerTransfer(
        routerIds: List<Int>,
        email: String,
        note: String,
    ): Result<VpsTransferOffer> {
        val first = attemptOffer(routerIds, email, note)
        // Only unreachable failures are retried, not auth, HTTP or parse errors. The retry happens
        // only if the first attempt was not already on the relay and isConfigured holds.
        if (first.exceptionOrNull() is VpsUnreachableException && !viaRelay && isConfigured()) {
            // Opens a five-minute window: with a current time of 1_000_000 ms, the relay holds
            // until 1_300_000.
            setRelayUntil(Clock.System.now().toEpochMilliseconds() + 5 * 60_000L)
            val withRelay = attemptOffer(routerIds, email, note)
            val failure = withRelay.exceptionOrNull()
            // A 404, 502, 503 or 504 counts as a broken relay. Any other HTTP status, such as 400,
            // is returned as the relay attempt's result.
            val relayBroken = failure is VpsUnreachableException ||
                (failure is VpsHttpException && failure.statusCode in setOf(404, 502, 503, 504))
            if (relayBroken) {
                // The relay itself is unusable: stop using it and report the original failure.
                setRelayUntil(0)
                // The window is reset to 0, and the caller sees the direct failure, not the
                // relay's.
                return first
            }
            return withRelay
        }
        return first
    }

    private suspend fun attemptOffer(
        routerIds: List<Int>,
        email: String,
        note: String,
    ): Result<VpsTransferOffer> = try {
        val response: HttpResponse = http.post(url("/sharing/transfers")) {
            bearer()
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(VpsTransferRequest.serializer(), VpsTransferRequest(routerIds, email, note)))
        }
        Result.success(json.decodeFromString(VpsTransferOffer.serializer(), response.requireText()))
    } catch (e: CancellationException) {
        throw e
    } catch (e: VpsAuthException) {
        Result.failure(e)
    } catch (e: IllegalStateException) {
        Result.failure(e)
    } catch (e: IllegalArgumentException) {
        Result.failure(e)
    } catch (e: Throwable) {
        // Any other failure is treated as the server being unreachable.
        Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
    }

}
