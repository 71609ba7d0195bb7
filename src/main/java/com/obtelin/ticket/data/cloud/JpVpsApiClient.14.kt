/*
 * Posts a transfer decision to the VPS and reports the outcome as a Result instead of throwing.
 * Cancellation is rethrown, auth, state and argument errors are kept as they are, and every other
 * error becomes VpsUnreachableException. Only that unreachable case leads to a single retry after
 * opening a five-minute relay window. If the retry is also unreachable or gets a gateway-like
 * status, the window is cleared and the first error is returned.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock

// This file is an excerpt of JpVpsApiClient. It shows the transfer-decision call, which posts the
// decision to the VPS and retries through the relay when the direct connection is unreachable.
// Members used here but declared elsewhere in the class:
//   fun isConfigured(): Boolean
//   private fun url(path: String): String
//   val viaRelay: Boolean
//   private suspend fun HttpResponse.requireText(): String
//   private fun HttpRequestBuilder.bearer()
//   companion object (Companion.setRelayUntil)
internal class JpVpsApiClient(
    private val http: HttpClient,
) {
    suspend fun decideTransfer(id: Int, decision: String): Result<Unit> {
        val first = try {
            http.post(url("/sharing/transfers/$id/$decision")) {
                bearer()
            }.requireText()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation from becoming a failed Result or triggering
            // the relay retry.
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Every unclassified throwable counts as unreachable, the only error kind that leads
            // to the retry below.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }
        val error = first.exceptionOrNull()
        // The retry happens at most once: an auth failure, a call already made via the relay, or
        // an unconfigured client returns the first result directly.
        if (error !is VpsUnreachableException || viaRelay || !isConfigured()) return first
        // Serveur injoignable en direct : on passe par le relais pendant 5 minutes.
        setRelayUntil(Clock.System.now().toEpochMilliseconds() + 300_000L)
        val retried = try {
            // url() is called again after setRelayUntil, so the retry is built with the relay
            // window already set.
            http.post(url("/sharing/transfers/$id/$decision")) { bearer() }.requireText()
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
        // Si le relais échoue aussi, on le désactive et on rend la première erreur.
        return when (val e = retried.exceptionOrNull()) {
            is VpsUnreachableException -> {
                setRelayUntil(0); first
            }
            is VpsHttpException -> if (e.statusCode in setOf(404, 502, 503, 504)) {
                setRelayUntil(0); first
            } else retried
            else -> retried
        }
    }
}
