/*
 * Talks JSON to the VPS server and defines the serializable shapes for ticket images, quote lines,
 * interventions and history. bridgeLogin trades a bridge token for an API token, which it saves in
 * AppPreferences. If the direct attempt fails at network level, it retries once through a relay
 * window that expires on its own. requireText turns any non-2xx reply into an exception and clears
 * the stored token on 401 or 403, so auth state is shared with every other caller of prefs.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.datetime.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Client JSON de l'API du serveur VPS.
 */
class JpVpsApiClient(
    private val prefs: AppPreferences,
    private val http: HttpClient,
    private val json: Json,
) {
    /**
     * Json.Default rejects unknown keys, so extra fields in a server reply make decoding throw
     * instead of being ignored.
     */
    constructor(prefs: AppPreferences, http: HttpClient) : this(prefs, http, Json.Default)

    /** Image jointe à un ticket (data URL + légende optionnelle). */
    @Serializable
    data class VpsImage(val dataUrl: String, val altText: String = "")

    /** Type de ligne de devis. */
    @Serializable
    enum class VpsQuoteItemType {
        // The SerialName strings are what travels on the wire; Kotlin constants can be renamed
        // freely, but changing these strings breaks compatibility with the server.
        @SerialName("composant_client") COMPONENT_CLIENT,
        @SerialName("composant_atelier") COMPONENT_ATELIER,
        @SerialName("service") SERVICE,
        @SerialName("extra_applique") EXTRA_APPLIQUE,
    }

    /** Ligne de devis associée à un ticket. */
    @Serializable
    data class VpsQuoteItem(
        val type: VpsQuoteItemType,
        val description: String = "",
        val enrichedHtml: String = "",
        val details: String = "",
        val quantity: Double = 1.0,
        val unitPrice: Double = 0.0,
        val purchasePrice: Double? = null,
        val discountedPrice: Double? = null,
        val customMarkup: String = "",
        val isStattys: Boolean = false,
        val isPinned: Boolean = false,
        val showPriceInMessage: Boolean = true,
        val marginSplitPercentage: Double? = null,
        val interventionId: String? = null,
    )

    /**
     * A reply that omits status decodes as VPS_STATUS_ACTIVE.
     */
    @Serializable
    data class VpsIntervention(
        val id: String,
        val title: String = "",
        val description: String = "",
        val notes: String = "",
        val status: String = VPS_STATUS_ACTIVE,
    )

    /**
     * Entrée d'historique d'un ticket. L'horodatage est conservé tel quel, sous forme de chaîne.
     *
     * @property action clé de l'action ; @property details libellé affiché.
     */
    @Serializable
    data class VpsHistoryEntry(
        val action: String,
        val details: String,
        val timestamp: String,
        val actor: String,
    )

    /**
     * Relay fallback in bridgeLogin is only attempted when this is true.
     */
    val isConfigured: Boolean
        get() = !prefs.getVpsApiBaseUrl().isNullOrBlank()

    /**
     * The body is read before the status check so that both exception types carry the server's
     * text. The token is cleared before VpsAuthException is thrown, so the rejected token cannot
     * be reused.
     */
    private suspend fun HttpResponse.requireText(): String {
        val body = bodyAsTextLenient()
        if (status.isSuccess()) return body
        Firelog.w(TAG, "HTTP ${status.value} pour ${call.request.url} : $body")
        if (status == HttpStatusCode.Unauthorized || status == HttpStatusCode.Forbidden) {
            prefs.setVpsApiToken(null)
            throw VpsAuthException(status.value, body)
        }
        throw VpsHttpException(status.value, body)
    }

    suspend fun bridgeLogin(bridgeToken: String): Result<Unit> {
        // Cancellation is rethrown so coroutine cancellation still propagates. Serialization
        // errors are IllegalArgumentException and are returned unchanged. Only the final catch-all
        // produces VpsUnreachableException, the one error that triggers the relay.
        suspend fun login(): Result<Unit> = try {
            val response = http.post(url("/auth/bridge")) {
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(BridgeLoginRequest.serializer(), BridgeLoginRequest(bridgeToken)))
            }
            val auth = json.decodeFromString(VpsAuthResponse.serializer(), response.requireText())
            prefs.setVpsApiToken(auth.token)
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
            Result.failure(VpsUnreachableException(e.message ?: FALLBACK_MESSAGE, e))
        }

        val direct = login()
        // Uniquement sur échec réseau de la connexion initiale : basculer sur le relais.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured) return direct
        // With a current time of 1,000,000 ms, the relay stays active until 1,300,000 ms.
        setRelayUntil(Clock.System.now().toEpochMilliseconds() + RELAY_TTL_MS)
        val relayed = login()
        val relayError = relayed.exceptionOrNull()
        // If the relay is unreachable or answers 404/502/503/504, the window is reset to 0 and the
        // caller gets the original direct failure. Any other relay outcome, success or error, is
        // returned and the window is kept.
        return if (relayError is VpsUnreachableException ||
            relayError is VpsHttpException && relayError.statusCode in setOf(404, 502, 503, 504)
        ) {
            // Relais injoignable ou en erreur de passerelle : ne pas rester sur cette route.
            setRelayUntil(0L)
            direct
        } else {
            relayed
        }
    }

    companion object {
        private const val TAG = "JpVpsApiClient"
        private const val FALLBACK_MESSAGE = "Connexion au serveur VPS impossible."

        // Durée du mode relais (~5 min) après un échec de connexion directe.
        private const val RELAY_TTL_MS = 5 * 60 * 1000L
    }
}

@Serializable
private data class BridgeLoginRequest(val bridgeToken: String)

/**
 * A reply without "token" fails decoding, so bridgeLogin returns a failure without trying the
 * relay.
 */
@Serializable
private data class VpsAuthResponse(val token: String)
