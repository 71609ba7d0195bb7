/*
 * Downloads an enrollment script from the VPS API and, when the direct path cannot be reached,
 * retries once inside a relay window. downloadEnrollment defines a local download step and an
 * attempt wrapper that turns errors into a Result, tries once, then may set the shared relayUntil
 * deadline and try again. relayUntil lives in the companion object, so all client instances share
 * one window.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

class JpVpsApiClient(
    private val prefs: AppPreferences,
    private val http: HttpClient,
) {
    /**
     * Télécharge le script d'enrôlement.
     */
    suspend fun downloadEnrollment(command: String, automaticFailover: Boolean): Result<String> {
        suspend fun download(): String {
            // A null base URL becomes an empty string before the URL is built.
            val baseUrl = prefs.vpsApiBaseUrl.orEmpty()
            val response = http.prepareGet(enrollmentDownloadUrl(command, baseUrl)) {
                // The failover parameter is sent only when automatic failover is off.
                if (!automaticFailover) parameter("failover", "manual")
                timeout {
                    // These 60 s limits override the 15 s defaults from defaultClient for this
                    // request only.
                    requestTimeoutMillis = 60_000
                    socketTimeoutMillis = 60_000
                }
            }.execute()
            // This check is needed because defaultClient sets expectSuccess = false, so non-2xx
            // responses do not throw by themselves.
            if (!response.status.isSuccess()) {
                throw VpsHttpException(
                    response.status.value,
                    "Préparation VPN refusée par le serveur (HTTP ${response.status.value}). Le script n’a pas été installé ; vérifiez le journal serveur avant une nouvelle activation.",
                )
            }
            return validateEnrollmentScript(response.bodyAsText(), automaticFailover)
        }

        // Les annulations remontent ; les erreurs inattendues deviennent des erreurs de connexion.
        suspend fun attempt(): Result<String> = try {
            Result.success(download())
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Any other throwable, such as a network failure, is wrapped with the original as its
            // cause, and a generic message is used when it has none.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }

        val direct = attempt()
        val directUnreachable = direct.exceptionOrNull() is VpsUnreachableException

        // Si le chemin direct est injoignable, on ouvre la fenêtre de relais de 5 min et on retente
        // le même téléchargement.
        if (!directUnreachable || viaRelay || !isConfigured()) return direct
        // For example, at now = 1,000,000 ms the window ends at 1,300,000 ms.
        relayUntil = Clock.System.now().toEpochMilliseconds() + 300_000L
        val relayed = attempt()
        // Si le relais est lui aussi injoignable ou répond 404/502/503/504, on referme la fenêtre
        // de relais et on rend le résultat direct.
        val relayUnavailable = relayed.exceptionOrNull().let { error ->
            error is VpsUnreachableException ||
                (error is VpsHttpException && error.statusCode in setOf(404, 502, 503, 504))
        }
        // A success or any other failure from the relayed try is returned as is.
        if (!relayUnavailable) return relayed
        relayUntil = 0L
        return direct
    }

    companion object {
        /** Fenêtre partagée de repli vers le relais (horodatage de fin, en millisecondes). */
        @Volatile var relayUntil = 0L

        fun defaultClient(): HttpClient = HttpClient {
            // Status codes are checked by the caller, as downloadEnrollment does.
            expectSuccess = false
            followRedirects = false
            install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true }) }
            install(HttpTimeout) {
                requestTimeoutMillis = 15_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 15_000
            }
        }
    }
}
