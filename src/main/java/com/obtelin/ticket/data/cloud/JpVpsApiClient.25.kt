package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    /** Génère des vouchers roaming. Si le VPS est injoignable en direct, rejoue la requête via le relay. */
    suspend fun roamingGenerate(req: RoamingGenerateRequest): Result<RoamingGenerated> {
        // Only the catch-all branch makes a VpsUnreachableException, and that is the only error
        // that allows a replay. Decoding errors from kotlinx.serialization extend
        // IllegalArgumentException, so they are returned without a replay.
        suspend fun send(body: RoamingGenerateRequest): Result<RoamingGenerated> = try {
            val response = http.post(url("/roaming/vouchers/generate")) {
                bearer(); contentType(ContentType.Application.Json)
                setBody(json.encodeToString(RoamingGenerateRequest.serializer(), body))
            }
            Result.success(json.decodeFromString(RoamingGenerated.serializer(), requireText(response)))
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of becoming a failed
            // Result.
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
        val first = send(req)
        if (first.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) return first
        // Direct injoignable : on passe par le relay pendant 5 minutes et on rejoue la requête.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L
        val retried = send(req)
        val error = retried.exceptionOrNull()
        // Le relay échoue aussi : il est effacé et l'échec direct est rendu.
        if (error is VpsUnreachableException ||
            (error is VpsHttpException && error.statusCode in setOf(HttpStatusCode.NotFound.value,
                HttpStatusCode.BadGateway.value, HttpStatusCode.ServiceUnavailable.value,
                HttpStatusCode.GatewayTimeout.value))
        ) {
            relayUntil = 0L
            return first
        }
        // Any other relay result, success or error, is returned, and relayUntil stays set.
        return retried
    }

}
