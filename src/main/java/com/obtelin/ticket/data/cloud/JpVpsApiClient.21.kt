/*
 * Posts a ticket release to the VPS quota endpoint, decodes the returned quota and reports every
 * non-cancellation failure through Result. A transport failure causes one identical resend after
 * relayUntil is set, so only that field differs between the two attempts.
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

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    // Sends a ticket release request to the VPS. When the server is unreachable, the
    // request is retried through the relay; if that fails too, the relay marker is cleared.
    suspend fun releaseTickets(routerId: String?, count: Int): Result<VpsTicketQuota> {
        // Auth, state and argument errors pass through unwrapped; any other throwable becomes
        // VpsUnreachableException, the only kind that allows the retry.
        suspend fun send(id: String?, qty: Int): Result<VpsTicketQuota> {
            return try {
                val body = http.post(url("/quota/tickets/release")) {
                    bearer()
                    contentType(ContentType.Application.Json)
                    // A null or non-numeric router id is sent as null, e.g. "12" gives 12 and "r1"
                    // gives null.
                    setBody(json.encodeToString(VpsQuotaRequest.serializer(), VpsQuotaRequest(qty, id?.toIntOrNull())))
                }.requireText()
                Result.success(json.decodeFromString(VpsTicketQuota.serializer(), body))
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
        }
        val result = send(routerId, count)
        val first = result.exceptionOrNull()
        // On success, a non-transport error, an active relay or an unconfigured client, there is
        // no retry.
        if (first !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return result
        }
        // The relay window is now plus 300000 ms.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 5 * 60 * 1000
        val retried = send(routerId, count)
        val second = retried.exceptionOrNull()
        // The relay failed as well: leave relay mode and report the first failure.
        if (second is VpsUnreachableException || (second is VpsHttpException && second.statusCode in setOf(404, 502, 503, 504))) {
            relayUntil = 0L
            return result
        }
        // A relay success or any other relay error keeps relayUntil set.
        return retried
    }
}
