/*
 * Posts a device-creation request for a router and decodes the reply into a Result, sorting
 * failures into cancellation, errors passed through and unreachable errors. When the first try is
 * unreachable, it sets the shared relayUntil deadline, tries once more and then keeps or clears
 * that deadline based on how the retry ends.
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

/**
 * 5 × 60,000 = 300,000 ms, added to the current epoch time to form the relay deadline.
 */
private const val TUNNEL_STICKY_MS = 5L * 60_000

/**
 * Client HTTP du routeur VPS.
 *
 * Chemin direct d'abord, relais en bascule sticky (5 min) ; si le relais est injoignable
 * ou répond 404/502/503/504, la bascule est annulée et le premier résultat est rendu.
 */
class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {

    /**
     * Ajoute un appareil au routeur [routerId]. Sur échec réseau, réessaie une fois via le relais.
     * L'annulation de la coroutine est propagée ; les erreurs d'authentification et d'état sont
     * rendues telles quelles, les autres deviennent [VpsUnreachableException].
     */
    suspend fun addDevice(routerId: String, req: VpsDeviceRequest): Result<VpsDeviceCreated> {
        // A local function, so each call rebuilds and sends the whole request, including the JSON
        // body.
        suspend fun attempt(): Result<VpsDeviceCreated> = try {
            val response = http.post(url("/routers/$routerId/devices")) {
                bearer()
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(VpsDeviceRequest.serializer(), req))
            }
            Result.success(json.decodeFromString(VpsDeviceCreated.serializer(), response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Falls back to a fixed message when the cause has none.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }
        val r = attempt()
        val e = r.exceptionOrNull()
        if (e is VpsUnreachableException && !viaRelay && isConfigured()) {
            // For example, a current time of 1,000,000 ms gives 1,300,000, set before the retry
            // runs.
            relayUntil = Clock.System.now().toEpochMilliseconds() + TUNNEL_STICKY_MS
            val retry = attempt()
            val re = retry.exceptionOrNull()
            val relayFailed = re is VpsUnreachableException ||
                (re is VpsHttpException && re.statusCode in setOf(404, 502, 503, 504))
            if (relayFailed) {
                // Clearing the deadline and returning r means the caller sees the first error, not
                // the relay's.
                relayUntil = 0L
                return r
            }
            // Any other retry failure, such as an auth error, is returned and the deadline stays
            // set.
            return retry
        }
        return r
    }

}
