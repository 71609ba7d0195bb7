/*
 * Loads a router from the VPS API. If the call fails to connect, it sets a relay deadline five
 * minutes ahead and repeats the same request once. The fetch sorts exceptions: cancellation
 * propagates, while auth, state and argument errors are returned unchanged. Everything else
 * becomes VpsUnreachableException, the only failure that can trigger the retry.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    /** Charge un routeur par id ; si le VPS est injoignable, retente une fois via le relais. */
    suspend fun getRouter(id: String): Result<VpsRouter> {
        suspend fun fetch(): Result<VpsRouter> =
            try {
                val response = http.get(url("/routers/$id")) { bearer() }
                val body = response.requireText()
                val jsonFormat = json
                Result.success(jsonFormat.decodeFromString<VpsRouter>(body))
            } catch (e: CancellationException) {
                throw e
            } catch (e: VpsAuthException) {
                Result.failure(e)
            } catch (e: IllegalStateException) {
                Result.failure(e)
            } catch (e: IllegalArgumentException) {
                Result.failure(e)
            } catch (e: Throwable) {
                // Catch-all for network and other failures; a null message falls back to the fixed
                // French text.
                Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
            }

        val first = fetch()

        // Repli relais : seul un VPS INJOIGNABLE relance la requête via le relais.
        // Toute autre erreur est renvoyée telle quelle.
        if (first.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return first
        }

        // Active le relais pendant 5 minutes, puis retente.
        setRelayUntil(
            Clock.System
                .now()
                .toEpochMilliseconds() + 300_000L,
        )
        val second = fetch()

        // Relais lui aussi injoignable ou en erreur 404/502/503/504 : on efface l’état relais
        // et on renvoie l’erreur d’origine.
        val secondErr = second.exceptionOrNull()
        // For example, a 503 from the relay counts as down, while a 500 or 401 is returned as the
        // second result.
        val relayAlsoDown = secondErr is VpsUnreachableException ||
            (secondErr is VpsHttpException && secondErr.statusCode in setOf(404, 502, 503, 504))
        if (relayAlsoDown) {
            setRelayUntil(0L)
            return first
        }
        return second
    }
}
