/*
 * Binds an external key to a router's identity on the VPS over HTTP and returns the decoded
 * VpsRouter or a sorted failure. A direct attempt runs first. Only a VpsUnreachableException from
 * that attempt opens a five-minute relay window in the companion and repeats the same request. If
 * the repeat is also unreachable or answers 404, 502, 503 or 504, the window is closed and the
 * direct error is returned.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    suspend fun bindRouterIdentity(
        id: String,
        externalKey: String,
    ): Result<VpsRouter> {
        // Cancellation is the only error that escapes. Auth, state and argument errors keep their
        // type, and any other Throwable is wrapped as VpsUnreachableException, the only type that
        // can start the relay path.
        val direct = try {
            val response = http.post(url("/routers/$id/identity")) {
                bearer()
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(VpsIdentityRequest(externalKey)))
            }
            val text = response.requireText()
            Result.success(json.decodeFromString<VpsRouter>(text))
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

        // Ne basculer que si le direct est injoignable et qu'on n'est PAS déjà en relais.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }
        // Relais actif pendant 5 minutes.
        Companion.setRelayUntil(Clock.System.now().toEpochMilliseconds() + 300_000L)

        val relayed = try {
            val response = http.post(url("/routers/$id/identity")) {
                bearer()
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(VpsIdentityRequest(externalKey)))
            }
            val text = response.requireText()
            Result.success(json.decodeFromString<VpsRouter>(text))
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

        // Relais lui aussi injoignable : on abandonne la bascule et on rend l'erreur du direct.
        val e = relayed.exceptionOrNull()
        // && binds tighter than ||, so the status code is checked only for VpsHttpException. A
        // success or any other failure from the relay is returned as it is.
        if (e is VpsUnreachableException ||
            e is VpsHttpException && e.statusCode in setOf(404, 502, 503, 504)
        ) {
            Companion.setRelayUntil(0L)
            return direct
        }
        return relayed
    }
}
