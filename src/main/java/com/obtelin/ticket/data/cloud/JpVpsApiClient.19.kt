/*
 * Fetches the current ticket quota from the VPS as a Result, decoding the JSON body into
 * VpsTicketQuota. The direct attempt runs first. Only an unreachable failure, when not already on
 * the relay and when isConfigured() holds, opens a five-minute window in relayUntil and repeats
 * the request. The relayed result replaces the direct one unless the relay also looks down.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

private const val TicketQuotaPath = "/quota/tickets"
private const val UnreachableMessage = "Connexion au serveur VPS impossible."

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {

    /**
     * Quota ACTUEL des tickets.
     * Si le VPS est injoignable en direct, la requête est rejouée via le relais.
     * @param routerId optionnel : transmis en paramètre `routerId` de la requête.
     */
    suspend fun ticketQuota(routerId: String? = null): Result<VpsTicketQuota> {
        val direct = try {
            // Builds the optional query: routerId "r1" gives "/quota/tickets?routerId=r1", and
            // null adds nothing.
            val query = routerId?.let { "?routerId=$it" }.orEmpty()
            val response = http.get(url(TicketQuotaPath + query)) { bearer() }
            Result.success(json.decodeFromString<VpsTicketQuota>(response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(VpsUnreachableException(e.message ?: UnreachableMessage, e))
        }

        // Returns the direct result on success, on any other failure type, when already on the
        // relay, or when isConfigured() is false.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }

        // Bascule sur le relais pendant 5 minutes, puis nouvel essai.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L
        val relayed = try {
            val query = routerId?.let { "?routerId=$it" }.orEmpty()
            val response = http.get(url(TicketQuotaPath + query)) { bearer() }
            Result.success(json.decodeFromString<VpsTicketQuota>(response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(VpsUnreachableException(e.message ?: UnreachableMessage, e))
        }

        // Relais lui aussi indisponible : on le désactive et on garde l'échec direct.
        val error = relayed.exceptionOrNull()
        // A relay error such as a 500 or a decoding failure is returned as is. Unreachable, 404,
        // 502, 503 or 504 zeroes relayUntil and keeps the direct failure.
        if (error is VpsUnreachableException ||
            error is VpsHttpException && error.statusCode in setOf(404, 502, 503, 504)
        ) {
            relayUntil = 0L
            return direct
        }
        return relayed
    }
}
