/*
 * Deletes a router's device over HTTP, turning transport errors into VpsUnreachableException; on
 * such a failure it sets relayUntil and retries once, clearing relayUntil again if the retry also
 * fails that way.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock

/**
 * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
 */
private const val RELAY_COOLDOWN_MS = 5L * 60L * 1000L

class JpVpsApiClient(private val http: HttpClient) {

    /**
     * Removes a device from a router. When the VPS server cannot be reached
     * directly, the relay is enabled for a while and the call is retried once;
     * if the relay fails as well, it is disabled again and the first failure
     * is returned.
     */
    suspend fun removeDevice(routerId: String, deviceId: Int): Result<Unit> {
        suspend fun attempt(path: String): Result<Unit> = try {
            val response = http.delete(url(path)) {
                bearer()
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
        val first = attempt("/routers/$routerId/devices/$deviceId")
        // The retry runs only when the first failure is unreachable, viaRelay is false and
        // isConfigured() returns true.
        if (first.exceptionOrNull() is VpsUnreachableException && !viaRelay && isConfigured()) {
            val expiry = Clock.System.now().toEpochMilliseconds() + RELAY_COOLDOWN_MS
            relayUntil = expiry
            val second = attempt("/routers/$routerId/devices/$deviceId")
            val err = second.exceptionOrNull()
            // On the retry, unreachable or a 404, 502, 503 or 504 resets relayUntil to 0 and
            // returns the first failure. Any other result, success included, is returned as is.
            val shouldRevert = err is VpsUnreachableException ||
                (err is VpsHttpException && err.statusCode in setOf(404, 502, 503, 504))
            if (shouldRevert) {
                relayUntil = 0L
                return first
            }
            return second
        }
        return first
    }
}
