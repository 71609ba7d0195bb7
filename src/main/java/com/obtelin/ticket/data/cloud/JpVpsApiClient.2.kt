package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Client HTTP du serveur VPS.
 *
 * Auth : `Authorization: Bearer <token>`.
 * Toutes les URLs sont préfixées par `AppPreferences.vpsApiBaseUrl`.
 *
 * Gestion d'erreur :
 *  - HTTP 401/403 → [VpsAuthException] (l'appelant doit re-login / logout).
 *  - autre code   → [VpsHttpException] avec le champ `error` du JSON si dispo.
 *  - hors-ligne   → [VpsUnreachableException].
 */
class JpVpsApiClient(
    private val prefs: AppPreferences,
    private val http: HttpClient = defaultClient(),
) {
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    }

    /** Vrai si une URL serveur VPS a été saisie dans les réglages. */
    fun isConfigured(): Boolean = !prefs.vpsApiBaseUrl.isNullOrBlank()

    private fun url(path: String): String {
        val base = prefs.vpsApiBaseUrl
        if (base.isNullOrBlank()) error("Serveur VPS non configure")
        if (viaRelay) {
            return prefs.cloudBaseUrl.trimEnd(*charArrayOf()) + RELAY_PATH + path
        }
        return base.trimEnd(*charArrayOf()) + path
    }

    /** Indique si les appels passent actuellement par le relais. */
    val viaRelay: Boolean
        get() = Clock.System.now().toEpochMilliseconds() < relayUntil

    /**
     * Lit le corps en texte. Sur non-2xx, tente de décoder un champ `error`
     * pour produire un message propre, et lève [VpsAuthException]/[VpsHttpException].
     */
    private suspend fun requireText(response: HttpResponse): String {
        val text = response.bodyAsText()
        if (response.status.isSuccess()) return text
        val msg = runCatching { json.decodeFromString<VpsApiError>(text) }.getOrNull()
            ?.error
            ?.takeIf { it.isNotBlank() }
        if (response.status == HttpStatusCode.Unauthorized || response.status == HttpStatusCode.Forbidden) {
            throw VpsAuthException(msg ?: "Session VPS expiree")
        }
        throw VpsHttpException(response.status.value, msg ?: "Erreur serveur VPS (${response.status})")
    }

    private suspend inline fun <reified T> decodeOrThrow(response: HttpResponse): T =
        json.decodeFromString(requireText(response))

    /**
     * Enveloppe un appel réseau et convertit TOUTE exception non-liée à
     * l'application en [VpsUnreachableException] (vrai défaut de réseau).
     *
     * On essaie d'abord la route directe. Si elle échoue pour une raison
     * réseau ET que le relais n'est pas déjà armé, on rejoue l'appel via le
     * relais (même chaîne, autre URL), et on mémorise cet état ([relayUntil])
     * pendant [RELAY_HOLD_MS]. Les erreurs métier (auth/réponse invalide)
     * ne déclenchent PAS le relais.
     */
    private inline fun <T> apiCall(block: () -> T): Result<T> {
        val direct =
            try {
                Result.success(block())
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
        val directError = direct.exceptionOrNull()
        // Relais : repli réservé aux erreurs réseau pures.
        val relayWorthy = directError is VpsUnreachableException
        if (!relayWorthy) return direct
        if (!viaRelay && isConfigured()) {
            relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
            val retry = apiCallOnce(block)
            val e = retry.exceptionOrNull()
            if (e !is VpsUnreachableException && (e !is VpsHttpException || e.statusCode !in setOf(404, 502, 503, 504))) {
                return retry
            }
            // Échec relais : on garde l'erreur directe originale ci-dessous.
            relayUntil = 0L
        }
        return direct
    }

    private inline fun <T> apiCallOnce(block: () -> T): Result<T> =
        try {
            Result.success(block())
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

    private fun HttpRequestBuilder.bearer() {
        prefs.vpsApiToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    companion object {
        // Préfixe ajouté à l'URL du relais avant le chemin de l'API.
        const val RELAY_PATH = ""

        // Durée pendant laquelle les appels restent routés via le relais.
        const val RELAY_HOLD_MS: Long = 5 * 60 * 1000L

        @Volatile
        var relayUntil: Long = 0L
    }
}
