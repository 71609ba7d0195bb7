/*
 * Uploads a file to a router's staging endpoint and parses the server's description of the staged
 * file. A local attempt function makes one request and sorts failures into auth, state and
 * argument errors versus unreachable ones. Only an unreachable first failure leads to a second try
 * after setting a relay window. The relay setting is cleared again if that second try also fails
 * in a way that indicates the server could not be reached.
 */
package com.obtelin.ticket.data.cloud

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// This file shows part of the class JpVpsApiClient: the staged-file upload, which
// posts the file to the router, retries once through the relay when the VPS is
// unreachable, and clears the relay setting again when the relayed attempt fails too.
// Members used here, declared elsewhere in the class:
//   fun isConfigured(): Boolean
//   private fun url(path: String): String
//   val viaRelay: Boolean
//   private suspend fun HttpResponse.requireText(): String
//   private fun HttpRequestBuilder.bearer()
//   companion object Companion
class JpVpsApiClient(
    private val http: HttpClient,
    private val json: Json,
) {
    /**
     * Envoie [bytes] au routeur (`POST /routers/{id}/files/stage`) sous le nom [name].
     * Renvoie le fichier stagé décrit par le serveur.
     */
    suspend fun stageFile(routerId: String, name: String, bytes: ByteArray): Result<VpsStagedFile> {
        suspend fun attempt(): Result<VpsStagedFile> = try {
            // The URL is computed inside each attempt, so the second call re-reads url() after
            // setRelayUntil.
            val target = url("/routers/$routerId/files/stage?name=${name.encodeURLParameter()}")
            val response = http.post {
                url(target)
                bearer()
                contentType(ContentType.Application.OctetStream)
                setBody(bytes)
            }
            Result.success(json.decodeFromString<VpsStagedFile>(response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Any other failure means the server could not be reached.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }
        val first = attempt()
        val unreachable = first.exceptionOrNull() is VpsUnreachableException
        // Return the first result if it succeeded, failed for another reason, already used the
        // relay, or the client is not configured.
        if (!unreachable || viaRelay || !isConfigured()) return first
        // 300_000 ms opens a five-minute relay window from now.
        setRelayUntil(Clock.System.now().toEpochMilliseconds() + 300_000L)
        val second = attempt()
        val secondError = second.exceptionOrNull()
        // For example, a relayed 503 clears the relay and returns the first unreachable error.
        val needsRelay = secondError is VpsUnreachableException ||
            (secondError is VpsHttpException && secondError.statusCode in setOf(404, 502, 503, 504))
        if (needsRelay) setRelayUntil(0L)
        return if (needsRelay) first else second
    }
}
