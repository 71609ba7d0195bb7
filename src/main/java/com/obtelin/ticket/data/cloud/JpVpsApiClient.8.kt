/*
 * Requests a fresh router enrollment token from the VPS API and retries once through the relay
 * when the first attempt cannot reach the server. renewEnrollment posts the ROS version, decodes
 * the reply and normalises its command against the configured base URL. Errors are sorted so that
 * only network-type failures lead to a retry. Before retrying it sets the shared relayUntil
 * deadline, and it clears that deadline if the relay attempt also fails in a network-like way.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val prefs: AppPreferences,
    private val http: HttpClient,
    private val json: Json
) {

    /**
     * Demande un token d’enrôlement API sans recréer le routeur.
     *
     * Retourne un enroll_command neuf. Si le serveur VPS est injoignable, la requête est
     * retentée via le relais ; le résultat initial est conservé si le relais échoue aussi.
     */
    suspend fun renewEnrollment(
        id: String,
        rosVersion: String,
    ): Result<VpsEnrollmentResponse> {
        // Authentication, state and argument errors are kept as they are, including
        // kotlinx.serialization decoding errors, which extend IllegalArgumentException. Any other
        // throwable is wrapped as VpsUnreachableException, the only kind that leads to a relay
        // retry.
        val first: Result<VpsEnrollmentResponse> = try {
            val response = http.post(url("/routers/$id/enroll-token")) {
                bearer()
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(VpsEnrollmentRequest.serializer(), VpsEnrollmentRequest(rosVersion)))
            }
            val parsed = json.decodeFromString(VpsEnrollmentResponse.serializer(), response.requireText())
            Result.success(
                parsed.copy(
                    enrollCommand = normalizeVpsEnrollmentCommand(
                        parsed.enrollCommand,
                        prefs.getVpsApiBaseUrl() ?: "",
                    ),
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that the coroutine stops instead of being turned into a
            // failed Result.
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

        // A success or a non-network failure is returned at once. So is any failure when viaRelay
        // is already true or isConfigured() is false, which keeps the retry to at most one.
        if (first.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return first
        }

        // Route the next calls through the relay for a while.
        relayUntil = Clock.System.now().toEpochMilliseconds() + VPS_NETWORK_RETRY_MS

        // This is the same request as the first attempt, built again after relayUntil has been
        // set.
        val second: Result<VpsEnrollmentResponse> = try {
            val response = http.post(url("/routers/$id/enroll-token")) {
                bearer()
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(VpsEnrollmentRequest.serializer(), VpsEnrollmentRequest(rosVersion)))
            }
            val parsed = json.decodeFromString(VpsEnrollmentResponse.serializer(), response.requireText())
            Result.success(
                parsed.copy(
                    enrollCommand = normalizeVpsEnrollmentCommand(
                        parsed.enrollCommand,
                        prefs.getVpsApiBaseUrl() ?: "",
                    ),
                )
            )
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

        val retryErr = second.exceptionOrNull()
        // The relay result is kept unless it is another network failure or an HTTP error with
        // status 404, 502, 503 or 504. For example, a 500 from the relay is returned, while a 503
        // falls through and the first error is reported.
        if (retryErr !is VpsUnreachableException &&
            (retryErr !is VpsHttpException || retryErr.statusCode !in setOf(404, 502, 503, 504))
        ) {
            return second
        }

        // The relay did not help either: stop using it and report the original failure.
        relayUntil = 0L
        return first
    }
}

/**
 * This is 300,000 ms, or five minutes: a failure at epoch ms 1,000,000 sets relayUntil to
 * 1,300,000.
 */
private const val VPS_NETWORK_RETRY_MS = 5 * 60 * 1000L
