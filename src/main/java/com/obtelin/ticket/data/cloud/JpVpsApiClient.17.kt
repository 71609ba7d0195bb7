/*
 * Sends share deletions to the VPS through the shared HttpClient and reports each outcome as a
 * Result instead of throwing. Only transport failures set a relay window and repeat the same
 * request. That window is cleared again when the repeat also fails in transport or with a
 * gateway-like status.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock

class JpVpsApiClient(
    private val http: HttpClient,
) {
    /**
     * Deletes a share. On a connection failure the relay is switched on and the call is retried
     * once; if the relay fails as well, it is switched off again and the first result is returned.
     */
    suspend fun removeShare(routerId: String, clientId: Int): Result<Unit> {
        // Cancellation is rethrown so it still propagates. Auth, state and argument errors are
        // kept as they are, and anything else becomes VpsUnreachableException, the only type that
        // triggers the retry.
        val result = try {
            http.delete(url("/sharing/routers/$routerId/shares/$clientId")) { bearer() }.requireText()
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
        // A call already made via relay is never retried.
        if ((result.exceptionOrNull() is VpsUnreachableException) && !viaRelay && isConfigured) {
            // At 1,000,000 ms now, the relay window ends at 1,300,000 ms.
            setRelayUntil(Clock.System.now().toEpochMilliseconds() + 300_000L)  // 5 minutes after a VPS failure
            val retry = try {
                http.delete(url("/sharing/routers/$routerId/shares/$clientId")) { bearer() }.requireText()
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
            val retryErr = retry.exceptionOrNull()
            // Any other retry error, such as an auth failure or a 400, is returned in place of the
            // first result, and the relay window stays set.
            if (retryErr is VpsUnreachableException || (retryErr is VpsHttpException && retryErr.statusCode in setOf(404, 502, 503, 504))) {
                setRelayUntil(0L) // relay also unavailable — disable for next time
            } else {
                return retry
            }
        }
        // Reached on first-try success, on non-transport errors, or when the failed retry is
        // discarded.
        return result
    }
}
