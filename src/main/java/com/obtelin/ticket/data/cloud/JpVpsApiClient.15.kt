/*
 * Fetches a router's current shares from the VPS API and retries once when the first attempt
 * counts as unreachable. Each attempt turns its outcome into a Result. Auth, state and argument
 * errors are kept as they are, and every other error is wrapped as VpsUnreachableException. Only
 * that kind sets relayUntil five minutes ahead and sends the same request again. If the retry is
 * also unreachable, or fails with status 404, 502, 503 or 504, relayUntil goes back to 0 and the
 * first failure is returned.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {

    /**
     * Partages actuels du routeur. Tente d'abord la connexion directe ; si le serveur
     * est injoignable, bascule sur le relais pendant 5 minutes et refait la requête.
     */
    suspend fun shares(routerId: String): Result<VpsShares> {
        val direct: Result<VpsShares> = try {
            val target = url("/sharing/routers/$routerId/shares")
            val builder = HttpRequestBuilder().apply {
                url(target); bearer(); method = HttpMethod.Get
            }
            val response = HttpStatement(builder, http).execute()
            Result.success(json.decodeFromString<VpsShares>(response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Any other error, such as a network failure, becomes VpsUnreachableException, the
            // only failure that can lead to the retry.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }

        // Returns at once on success, on any other kind of failure, when viaRelay is already true,
        // or when isConfigured is false.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured) return direct

        // Direct injoignable : on force le relais pour les 5 prochaines minutes.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L

        val relayed: Result<VpsShares> = try {
            val target = url("/sharing/routers/$routerId/shares")
            val builder = HttpRequestBuilder().apply {
                url(target); bearer(); method = HttpMethod.Get
            }
            val response = HttpStatement(builder, http).execute()
            Result.success(json.decodeFromString<VpsShares>(response.requireText()))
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

        // Le relais n'aide pas non plus : on annule la bascule et on rend l'échec direct.
        val e = relayed.exceptionOrNull()
        // Example: a retry failing with a VpsHttpException of status 503 yields the direct error,
        // while a status of 500 is returned as the retry's own failure.
        if (e is VpsUnreachableException || e is VpsHttpException && e.statusCode in setOf(404, 502, 503, 504)) {
            relayUntil = 0L
            return direct
        }
        return relayed
    }

}
