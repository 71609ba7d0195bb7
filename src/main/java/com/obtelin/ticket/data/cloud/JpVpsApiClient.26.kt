/*
 * Performs one roaming voucher action over HTTP and reports the outcome as a Result. A nested
 * attempt sends the request and sorts the exceptions. The outer code retries once after a
 * connection-level failure: it sets relayUntil first, and resets it to zero if the retry also
 * fails to connect or returns a gateway-style status.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock

class JpVpsApiClient(
    private val http: HttpClient,
) {
    // Sends the roaming voucher action. When the VPS is unreachable, retries through the
    // relay, and clears the relay marker again when the relay cannot serve the call either.
    suspend fun roamingVoucherAction(id: Int, action: String): Result<Unit> {
        // Only "delete" maps to HTTP DELETE; any other action string becomes a path segment of a
        // POST.
        suspend fun attempt(): Result<Unit> = try {
            val response: HttpResponse = if (action == "delete") {
                http.delete(url("/roaming/vouchers/$id")) { bearer(this) }
            } else {
                http.post(url("/roaming/vouchers/$id/$action")) { bearer(this) }
            }
            response.requireText()
            Result.success(Unit)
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

        val direct = attempt()
        // The retry is also skipped when viaRelay is already true or isConfigured() returns false.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) return direct
        // Route through the relay for the next five minutes.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 5 * 60 * 1000L
        val relayAttempt = attempt()
        return when (val error = relayAttempt.exceptionOrNull()) {
            is VpsUnreachableException -> {
                relayUntil = 0L
                // Returns the first failure rather than the retry's failure.
                direct
            }
            is VpsHttpException -> if (error.statusCode in setOf(HttpStatusCode.NotFound.value, HttpStatusCode.BadGateway.value, HttpStatusCode.ServiceUnavailable.value, HttpStatusCode.GatewayTimeout.value)) {
                relayUntil = 0L
                direct
            } else relayAttempt
            else -> relayAttempt
        }
    }
}
