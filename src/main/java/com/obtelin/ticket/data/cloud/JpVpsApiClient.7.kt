/*
 * Sends a JSON router-creation request to the VPS API and returns the decoded response, with its
 * enrollment command normalized against the configured base URL, inside a Result. Failures fall
 * into two groups: some error types are passed through unchanged, and everything else becomes
 * VpsUnreachableException. Only the unreachable case leads to one more attempt, made after
 * relayUntil is moved forward. The outcome of that attempt decides which result the caller gets
 * and whether relayUntil is reset.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class JpVpsApiClient internal constructor(
    private val prefs: AppPreferences,
    private val http: HttpClient,
    private val json: Json,
) {
    suspend fun createRouter(
        name: String,
        rosVersion: String,
        externalKey: String,
    ): Result<VpsCreateRouterResponse> {
        // Used only when the caught cause has a null message, so the wrapped failure always
        // carries some text.
        val unreachableMessage = "Connexion au serveur VPS impossible."
        val first: Result<VpsCreateRouterResponse> =
            try {
                val response =
                    http.post(url("/routers")) {
                        bearer()
                        // Per-request limits: up to 30 s for the whole exchange, 15 s to connect,
                        // and 30 s of socket inactivity.
                        timeout {
                            requestTimeoutMillis = 30_000
                            connectTimeoutMillis = 15_000
                            socketTimeoutMillis = 30_000
                        }
                        contentType(ContentType.Application.Json)
                        setBody(
                            json.encodeToString(
                                VpsCreateRouterRequest.serializer(),
                                VpsCreateRouterRequest(
                                    name = name,
                                    rosVersion = rosVersion,
                                    externalKey = externalKey,
                                ),
                            ),
                        )
                    }
                val body = response.requireText()
                // decodeFromString throws SerializationException, a subclass of
                // IllegalArgumentException, so a malformed body is returned as-is by that branch
                // and never counts as unreachable.
                val parsed = json.decodeFromString(VpsCreateRouterResponse.serializer(), body)
                // A null vpsApiBaseUrl is passed as an empty string, so normalization always
                // receives a non-null base.
                Result.success(
                    parsed.copy(
                        enrollCommand = normalizeVpsEnrollmentCommand(
                            parsed.enrollCommand,
                            prefs.vpsApiBaseUrl.orEmpty(),
                        ),
                    ),
                )
            } catch (cause: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming a failed
                // Result.
                throw cause
            } catch (cause: VpsAuthException) {
                // Auth, state and argument errors are returned unchanged and never trigger the
                // retry below, because only VpsUnreachableException qualifies for it.
                Result.failure(cause)
            } catch (cause: IllegalStateException) {
                Result.failure(cause)
            } catch (cause: IllegalArgumentException) {
                Result.failure(cause)
            } catch (cause: Throwable) {
                // Any other throwable, such as an I/O error, is wrapped as VpsUnreachableException
                // and keeps the original as its cause.
                Result.failure(
                    VpsUnreachableException(
                        cause.message ?: unreachableMessage,
                        cause,
                    ),
                )
            }
        // The first result is returned when it succeeded, when it failed for another reason, when
        // viaRelay is true or when isConfigured() is false, which limits the flow to one retry.
        if (first.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return first
        }
        // Server unreachable: switch to the relay for five minutes and try once more.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L
        // Same request and error mapping as the first attempt, run after relayUntil has been set.
        val retry: Result<VpsCreateRouterResponse> =
            try {
                val response =
                    http.post(url("/routers")) {
                        bearer()
                        timeout {
                            requestTimeoutMillis = 30_000
                            connectTimeoutMillis = 15_000
                            socketTimeoutMillis = 30_000
                        }
                        contentType(ContentType.Application.Json)
                        setBody(
                            json.encodeToString(
                                VpsCreateRouterRequest.serializer(),
                                VpsCreateRouterRequest(
                                    name = name,
                                    rosVersion = rosVersion,
                                    externalKey = externalKey,
                                ),
                            ),
                        )
                    }
                val body = response.requireText()
                val parsed = json.decodeFromString(VpsCreateRouterResponse.serializer(), body)
                Result.success(
                    parsed.copy(
                        enrollCommand = normalizeVpsEnrollmentCommand(
                            parsed.enrollCommand,
                            prefs.vpsApiBaseUrl.orEmpty(),
                        ),
                    ),
                )
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: VpsAuthException) {
                Result.failure(cause)
            } catch (cause: IllegalStateException) {
                Result.failure(cause)
            } catch (cause: IllegalArgumentException) {
                Result.failure(cause)
            } catch (cause: Throwable) {
                Result.failure(
                    VpsUnreachableException(
                        cause.message ?: unreachableMessage,
                        cause,
                    ),
                )
            }
        val retryCause = retry.exceptionOrNull()
        // For example, a retry failing with status 503 resets relayUntil, and the caller sees the
        // original unreachable failure. A success, or any other failure, is returned and leaves
        // the relay deadline in place.
        if (retryCause is VpsUnreachableException ||
            retryCause is VpsHttpException && retryCause.statusCode in setOf(404, 502, 503, 504)
        ) {
            // The relay did not help either: stop using it and report the first failure.
            relayUntil = 0L
            return first
        }
        return retry
    }

}
