/*
 * Fetches a router's device list from the VPS API and, when the direct call cannot connect,
 * retries once after setting relayUntil five minutes ahead. Both attempts map errors the same way:
 * auth, state and argument errors pass through unchanged, and any other throwable becomes
 * VpsUnreachableException, the only type that triggers the retry. relayUntil is reset to zero when
 * the retry also cannot reach the server or gets a 404, 502, 503 or 504.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.http.HttpMethod
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

public class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {

    /**
     * Liste les appareils du routeur (cf. `GET /routers/{id}/devices`).
     *
     * Si l'appel direct échoue faute de connexion, que le relais n'est pas déjà actif et que le
     * client est configuré, le relais est activé pour 5 minutes et l'appel est refait. Si ce
     * second essai échoue à son tour (injoignable ou 404/502/503/504), le relais est désactivé et
     * le premier résultat est renvoyé.
     */
    public suspend fun devices(routerId: String): Result<VpsDevices> {
        val first: Result<VpsDevices> = try {
            val response = http.get(url("/routers/$routerId/devices")) { bearer() }
            val text = response.requireText()
            Result.success(json.decodeFromString(VpsDevices.serializer(), text))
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
        if (first.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return first
        }
        // 300_000 ms is five minutes from now, set before the second request is built.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L
        val second: Result<VpsDevices> = try {
            val response = http.get(url("/routers/$routerId/devices")) { bearer() }
            val text = response.requireText()
            Result.success(json.decodeFromString(VpsDevices.serializer(), text))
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
        val error = second.exceptionOrNull()
        // Other failures of the second try, such as an auth error or a 500, are returned as they
        // are and leave relayUntil unchanged.
        if (error is VpsUnreachableException ||
            error is VpsHttpException && error.statusCode in setOf(404, 502, 503, 504)
        ) {
            relayUntil = 0L
            return first
        }
        return second
    }

}
