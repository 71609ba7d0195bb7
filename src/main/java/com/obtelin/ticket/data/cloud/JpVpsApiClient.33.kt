/*
 * Deletes a router through the VPS API and reports the outcome as a Result. When the server is
 * unreachable, it sets a five-minute relay deadline and tries once more. If that second try also
 * fails in a relay-like way, it clears the deadline and returns the first failure.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock

class JpVpsApiClient(private val http: HttpClient) {

    /** Supprime un routeur. */
    suspend fun deleteRouter(id: String): Result<Unit> {
        // Cancellation is rethrown so the coroutine still stops. Auth, state and argument errors
        // pass through as they are. Any other throwable becomes VpsUnreachableException, the only
        // error that starts the relay retry.
        suspend fun attempt(): Result<Unit> = try {
            val resp = http.request(url("/routers/$id")) {
                bearer(this)
                method = HttpMethod.Delete
            }
            requireText(resp)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (t: Throwable) {
            Result.failure(VpsUnreachableException(t.message ?: "Connexion au serveur VPS impossible.", t))
        }

        val first = attempt()
        val err = first.exceptionOrNull()
        val reroute = err is VpsUnreachableException && !viaRelay && isConfigured()
        if (!reroute) return first
        // Serveur injoignable : on passe par le relais pendant 5 minutes et on réessaie.
        Companion.setRelayUntil(Clock.System.now().toEpochMilliseconds() + 5 * 60 * 1000L)
        val second = attempt()
        val e2 = second.exceptionOrNull()
        // Statuses 404, 502, 503 and 504 count as relay failures. Any other status, such as 500,
        // is returned as the second result.
        val shouldFallBack = e2 is VpsUnreachableException ||
                (e2 is VpsHttpException && e2.statusCode in setOf(404, 502, 503, 504))
        if (!shouldFallBack) return second
        // Le relais échoue aussi : on le désactive et on rend le résultat du premier essai.
        Companion.setRelayUntil(0)
        return first
    }

}
