/*
 * Posts the accept-all request for sharing transfers, decodes the reply and reports every failure
 * through Result. If the direct call fails as unreachable, it sets the shared relayUntil window
 * and retries once. If the relay also fails with an infrastructure error, it clears the window and
 * returns the direct failure.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json
) {

    // Sends the accept-all request, retries once through the relay when the
    // VPS is unreachable, and decodes the reply.
    suspend fun acceptAllTransfers(): Result<VpsAcceptAll> {
        // Cancellation is rethrown so coroutine cancellation still propagates. Auth, state and
        // argument errors pass through unchanged, including serialization errors, which extend
        // IllegalArgumentException, so none of these trigger a retry. Every other throwable
        // becomes VpsUnreachableException, the only failure that triggers a relay retry.
        suspend fun attempt(): Result<VpsAcceptAll> = try {
            val response: HttpResponse = http.post(url("/sharing/transfers/accept-all")) { bearer() }
            Result.success(json.decodeFromString<VpsAcceptAll>(response.requireText()))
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

        var result = attempt()
        // Mid-call relay failover : la route directe qui vient de couper
        // bascule sur le relais pour la suite.
        if (result.exceptionOrNull() is VpsUnreachableException &&
            !viaRelay && isConfigured()
        ) {
            // The window is set before the retry. 5 * 60 * 1000 gives 300000 ms from now.
            relayUntil = Clock.System.now().toEpochMilliseconds() + 5 * 60 * 1000L
            val direct = result
            result = attempt()
            // Si le relais est injoignable ou renvoie une erreur d'infra
            // (404, 502, 503, 504), on abandonne le relais et on garde la
            // réponse de la requête directe.
            val failure = result.exceptionOrNull()
            // Other relay failures, such as an auth error or a 500, become the result and leave
            // the relay window in place.
            val shouldFallBackToDirect = failure is VpsUnreachableException ||
                (failure is VpsHttpException &&
                    failure.statusCode in setOf(404, 502, 503, 504))
            if (shouldFallBackToDirect) {
                // Clearing the window drops the relay, and the caller gets the direct attempt's
                // unreachable failure.
                relayUntil = 0L
                result = direct
            }
        }
        return result
    }
}
