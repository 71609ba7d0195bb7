/*
 * Posts a share request for a router to the backend and reports the outcome as a Result. An
 * unreachable-server failure sets a five-minute relay deadline and retries once. If the retry also
 * fails at transport or gateway level, the deadline is cleared.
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
 * Client Ktor du backend JPVPS.
 */
class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    suspend fun addShare(
        routerId: String,
        email: String,
        role: String,
        expiresInDays: Int?,
    ): Result<Unit> {
        // Les erreurs d'authentification et de validation sont rendues telles
        // quelles ; toute autre erreur devient un serveur injoignable.
        suspend fun attempt(id: String): Result<Unit> = try {
            http.post(url("/sharing/routers/$id/shares")) {
                bearer()
                contentType(ContentType.Application.Json)
                setBody(
                    json.encodeToString(
                        VpsShareRequest.serializer(),
                        VpsShareRequest(email, role, expiresInDays),
                    ),
                )
            }.requireText()
            Result.success(Unit)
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
            // Network errors and any other throwables end up here; a null message gets the French
            // fallback text.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }

        val first = attempt(routerId)
        // Serveur injoignable en direct : on passe par le relais pendant
        // 5 minutes et on réessaie une fois.
        if (first.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) return first
        // Epoch milliseconds now plus 300,000 ms, which is five minutes.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L
        val second = attempt(routerId)
        val error = second.exceptionOrNull()
        // A 503 retry falls through to the reset, while success or a VpsAuthException is returned.
        if (error !is VpsUnreachableException &&
            (error !is VpsHttpException || error.statusCode !in setOf(404, 502, 503, 504))
        ) return second
        // Le relais échoue aussi : on le désactive et on rend l'erreur d'origine.
        relayUntil = 0L
        // The caller sees the direct-connection failure, not the relay's.
        return first
    }
}
