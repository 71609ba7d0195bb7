/*
 * Sends roaming router enable or disable commands to the VPS API as bearer-authenticated POSTs and
 * returns every outcome as a Result. Only failures classed as unreachable lead to a single retry,
 * made after relayUntil is set five minutes ahead.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock

class JpVpsApiClient(private val http: HttpClient) {

    /**
     * Active ou désactive un routeur Roaming. Priorité au VPS, avec
     * repli relais seulement si le serveur est injoignable.
     */
    suspend fun roamingRouterAction(routerId: String, enable: Boolean): Result<Unit> {
        // Catch order matters: cancellation is rethrown so coroutine cancellation propagates, the
        // three listed exception types are returned unchanged, and any other Throwable becomes
        // VpsUnreachableException, the only error that triggers the retry.
        suspend fun attempt(): Result<Unit> = try {
            val path = "/roaming/routers/$routerId/${if (enable) "enable" else "disable"}"
            // Resolved before the builder block, where url(String) means the ktor extension.
            val target = url(path)
            http.request {
                url(target)
                bearer()
                method = HttpMethod.Post
            }.requireText()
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
        val directError = direct.exceptionOrNull()
        // Successes and other errors return as they are; so does any result when viaRelay is true
        // or isConfigured() is false.
        if (directError !is VpsUnreachableException || viaRelay || !isConfigured()) return direct

        // Route through the relay for the next five minutes, then retry once.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L
        val relayed = attempt()
        val relayedError = relayed.exceptionOrNull()
        val relayUnavailable = relayedError is VpsUnreachableException ||
            (relayedError is VpsHttpException && relayedError.statusCode in setOf(404, 502, 503, 504))
        // For example, a relayed 503 resets relayUntil to 0 and returns the first direct failure.
        if (relayUnavailable) relayUntil = 0L
        return if (relayUnavailable) direct else relayed
    }

}
