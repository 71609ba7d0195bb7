/*
 * Posts the acceptance of a sharing transfer and, when the direct attempt fails only by being
 * unreachable, opens a five-minute relay window through relayUntil and retries once. If the relay
 * does no better, it closes that window again. Failures come back as Result values; only
 * cancellation is thrown.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock

/**
 * Client REST de l'API VPS.
 */
class JpVpsApiClient(
    private val http: HttpClient,
) {

    /**
     * Accepte le transfert [id].
     *
     * Si le VPS est injoignable en direct, bascule 5 minutes sur le relais et
     * rejoue une fois. Si le relais echoue aussi (injoignable ou 404/502/503/504),
     * la bascule est annulee et le premier echec est rendu.
     */
    suspend fun acceptTransfer(id: Int): Result<Unit> {
        // Auth, state and argument errors keep their type. Any other throwable is wrapped as
        // VpsUnreachableException, which is the only kind that can lead to a retry.
        val direct: Result<Unit> = try {
            http.post(url("/sharing/transfers/$id/accept")) { bearer() }.requireText()
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Rethrowing keeps the coroutine cancellable instead of turning cancellation into a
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
        // There is no retry when viaRelay is already true or when isConfigured() returns false.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }

        // Passage par le relais pendant 5 minutes
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L
        val relayed: Result<Unit> = try {
            http.post(url("/sharing/transfers/$id/accept")) { bearer() }.requireText()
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

        val error = relayed.exceptionOrNull()
        // For example, a relayed 503 resets relayUntil to 0 and returns the direct failure, while
        // a relayed 500 is returned with the window kept open.
        if (error is VpsUnreachableException ||
            error is VpsHttpException && error.statusCode in setOf(404, 502, 503, 504)
        ) {
            // Le relais ne repond pas mieux : on annule la bascule
            relayUntil = 0L
            return direct
        }
        // This is either a success or a relay error outside the reset cases, and both keep
        // relayUntil set.
        return relayed
    }
}
