package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlinx.datetime.Clock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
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
 *
 * Chemin direct d'abord, relais en bascule sticky (5 min) ; si le relais est injoignable
 * ou répond 404/502/503/504, la bascule est annulée et le premier résultat est rendu.
 *
 * Every request goes out with `Authorization: Bearer`; a [VpsAuthException] is handed back as a
 * failure rather than retried.
 */
class JpVpsApiClient(
    private val prefs: AppPreferences,
    private val http: HttpClient = defaultClient(),
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    },
) {
    /**
     * Vrai si une URL serveur VPS a été saisie dans les réglages.
     * Relay fallback in bridgeLogin is only attempted when this is true.
     */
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
     *
     * The token is cleared before VpsAuthException is thrown, so the rejected token cannot
     * be reused.
     */
    private suspend fun HttpResponse.requireText(): String {
        val text = bodyAsText()
        if (status.isSuccess()) return text
        val msg = runCatching { json.decodeFromString<VpsApiError>(text) }.getOrNull()
            ?.error
            ?.takeIf { it.isNotBlank() }
        if (status == HttpStatusCode.Unauthorized || status == HttpStatusCode.Forbidden) {
            prefs.vpsApiToken = null
            throw VpsAuthException(msg ?: "Session VPS expiree")
        }
        throw VpsHttpException(status.value, msg ?: "Erreur serveur VPS (${status})")
    }

    private suspend inline fun <reified T> decodeOrThrow(response: HttpResponse): T =
        json.decodeFromString(response.requireText())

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

    /*
     * Talks JSON to the VPS server and defines the serializable shapes for ticket images, quote lines,
     * interventions and history. bridgeLogin trades a bridge token for an API token, which it saves in
     * AppPreferences. If the direct attempt fails at network level, it retries once through a relay
     * window that expires on its own. requireText turns any non-2xx reply into an exception and clears
     * the stored token on 401 or 403, so auth state is shared with every other caller of prefs.
     */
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
            prefs.vpsApiToken = auth.token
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
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) return direct
        // With a current time of 1,000,000 ms, the relay stays active until 1,300,000 ms.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val relayed = login()
        val relayError = relayed.exceptionOrNull()
        // If the relay is unreachable or answers 404/502/503/504, the window is reset to 0 and the
        // caller gets the original direct failure. Any other relay outcome, success or error, is
        // returned and the window is kept.
        return if (relayError is VpsUnreachableException ||
            relayError is VpsHttpException && relayError.statusCode in setOf(404, 502, 503, 504)
        ) {
            // Relais injoignable ou en erreur de passerelle : ne pas rester sur cette route.
            relayUntil = 0L
            direct
        } else {
            relayed
        }
    }

    /*
     * Fetches the router list from the VPS server and, when the direct call fails at the network
     * level, sets a five-minute window in relayUntil and repeats the request once. Both attempts wrap
     * their outcome in Result: auth, state and argument errors pass through as they are, any other
     * throwable becomes VpsUnreachableException, and cancellation is rethrown. The second attempt's
     * outcome is returned unless it is itself unreachable or a 404/502/503/504, in which case
     * relayUntil is reset and the first error is returned.
     */
    /**
     * `GET /routers`. Inclut les routeurs archivés si demandé.
     */
    suspend fun listRouters(includeArchived: Boolean): Result<List<VpsRouter>> {
        val path =
            if (includeArchived) "/routers?archived=1"
            else "/routers"
        val first: Result<List<VpsRouter>> =
            try {
                Result.success(json.decodeFromString<List<VpsRouter>>(http.get(url(path)) { bearer() }.requireText()))
            } catch (e: CancellationException) {
                // Rethrown before the Throwable catch so that coroutine cancellation is never
                // turned into a VpsUnreachableException.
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

        // Pas d'erreur réseau, déjà en mode relais, ou client non configuré :
        // propager le résultat tel quel.
        val error = first.exceptionOrNull()
        // Only an unreachable error leads to the retry. A VpsAuthException, or a decoding
        // IllegalArgumentException from the first call, is returned unchanged, as is any error
        // while viaRelay is true or the client is not configured.
        if (error !is VpsUnreachableException || viaRelay || !isConfigured()) return first

        // Bascule sur le relais pendant 5 minutes, puis retente la requête.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS

        // This request is the same as the first one but runs after relayUntil has been set.
        val relay: Result<List<VpsRouter>> =
            try {
                Result.success(json.decodeFromString<List<VpsRouter>>(http.get(url(path)) { bearer() }.requireText()))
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
        // Succès relais → on garde le cooldown posé. Panne réseau du relais ou erreur
        // relais 404/502/503/504 → on annule le cooldown et on renvoie l'erreur du
        // serveur direct. Toute autre réponse du relais est renvoyée telle quelle.
        val relayFailure = relay.exceptionOrNull()
        if (
            relayFailure is VpsUnreachableException ||
            (relayFailure is VpsHttpException && relayFailure.statusCode in RELAY_BAD_GATEWAY_CODES)
        ) {
            // Clearing relayUntil keeps the five-minute window from lasting past a failed second
            // attempt.
            relayUntil = 0L
            return first
        }
        // A success, or a VpsHttpException whose status is outside the set, is returned with
        // relayUntil still set 300000 ms ahead.
        return relay
    }

    /*
     * Loads a router from the VPS API. If the call fails to connect, it sets a relay deadline five
     * minutes ahead and repeats the same request once. The fetch sorts exceptions: cancellation
     * propagates, while auth, state and argument errors are returned unchanged. Everything else
     * becomes VpsUnreachableException, the only failure that can trigger the retry.
     */
    /** Charge un routeur par id ; si le VPS est injoignable, retente une fois via le relais. */
    suspend fun getRouter(id: String): Result<VpsRouter> {
        suspend fun fetch(): Result<VpsRouter> =
            try {
                val response = http.get(url("/routers/$id")) { bearer() }
                val body = response.requireText()
                val jsonFormat = json
                Result.success(jsonFormat.decodeFromString<VpsRouter>(body))
            } catch (e: CancellationException) {
                throw e
            } catch (e: VpsAuthException) {
                Result.failure(e)
            } catch (e: IllegalStateException) {
                Result.failure(e)
            } catch (e: IllegalArgumentException) {
                Result.failure(e)
            } catch (e: Throwable) {
                // Catch-all for network and other failures; a null message falls back to the fixed
                // French text.
                Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
            }

        val first = fetch()

        // Repli relais : seul un VPS INJOIGNABLE relance la requête via le relais.
        // Toute autre erreur est renvoyée telle quelle.
        if (first.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return first
        }

        // Active le relais pendant 5 minutes, puis retente.
        relayUntil =
            Clock.System
                .now()
                .toEpochMilliseconds() + RELAY_HOLD_MS
        val second = fetch()

        // Relais lui aussi injoignable ou en erreur 404/502/503/504 : on efface l’état relais
        // et on renvoie l’erreur d’origine.
        val secondErr = second.exceptionOrNull()
        // For example, a 503 from the relay counts as down, while a 500 or 401 is returned as the
        // second result.
        val relayAlsoDown = secondErr is VpsUnreachableException ||
            (secondErr is VpsHttpException && secondErr.statusCode in setOf(404, 502, 503, 504))
        if (relayAlsoDown) {
            relayUntil = 0L
            return first
        }
        return second
    }

    /*
     * Fetches a router's redirections from the VPS API as decoded JSON. If the direct call ends in
     * VpsUnreachableException, it sets the relay deadline and retries once, and an unusable retry
     * clears the deadline and returns the direct failure.
     */
    // ----- Redirections : GET /routers/:id/redirections -----

    suspend fun getRedirections(id: String): Result<VpsRedirectionsResponse> {
        val label = "Connexion au serveur VPS impossible."
        // Auth, state and argument errors keep their own type. Every other error becomes
        // VpsUnreachableException, the only failure that can trigger the retry.
        val directCall: suspend () -> Result<VpsRedirectionsResponse> = {
            try {
                val response = http.get(url("/routers/$id/redirections")) {
                    bearer()
                }
                Result.success(
                    json.decodeFromString(
                        VpsRedirectionsResponse.serializer(),
                        response.requireText(),
                    ),
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation never becomes a failed Result.
                throw e
            } catch (e: VpsAuthException) {
                Result.failure(e)
            } catch (e: IllegalStateException) {
                Result.failure(e)
            } catch (e: IllegalArgumentException) {
                Result.failure(e)
            } catch (e: Throwable) {
                Result.failure(VpsUnreachableException(e.message ?: label, e))
            }
        }
        val directResult = directCall()
        val directFailure = directResult.exceptionOrNull()
        // The first result is returned unchanged on success, on any failure other than
        // VpsUnreachableException, when viaRelay is true, or when isConfigured() is false.
        if (directFailure !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return directResult
        }
        // Reprise unique via le relais, active pour cinq minutes.
        Companion.relayUntil =
            Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        // The deadline was set to now plus 300,000 ms, and the same lambda then runs again.
        val relayResult = directCall()
        val relayFailure = relayResult.exceptionOrNull()
        if (relayFailure is VpsUnreachableException ||
            relayFailure is VpsHttpException && relayFailure.statusCode in setOf(404, 502, 503, 504)
        ) {
            // Relais inutilisable : on le desactive et on rend l'echec de l'appel direct.
            Companion.relayUntil = 0L
            return directResult
        }
        // Any other outcome, success or a different failure, is returned with the deadline left
        // set.
        return relayResult
    }

    /*
     * Sends a JSON router-creation request to the VPS API and returns the decoded response, with its
     * enrollment command normalized against the configured base URL, inside a Result. Failures fall
     * into two groups: some error types are passed through unchanged, and everything else becomes
     * VpsUnreachableException. Only the unreachable case leads to one more attempt, made after
     * relayUntil is moved forward. The outcome of that attempt decides which result the caller gets
     * and whether relayUntil is reset.
     */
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
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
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

    /*
     * Requests a fresh router enrollment token from the VPS API and retries once through the relay
     * when the first attempt cannot reach the server. renewEnrollment posts the ROS version, decodes
     * the reply and normalises its command against the configured base URL. Errors are sorted so that
     * only network-type failures lead to a retry. Before retrying it sets the shared relayUntil
     * deadline, and it clears that deadline if the relay attempt also fails in a network-like way.
     */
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
                        prefs.vpsApiBaseUrl ?: "",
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
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS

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
                        prefs.vpsApiBaseUrl ?: "",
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

    /*
     * Binds an external key to a router's identity on the VPS over HTTP and returns the decoded
     * VpsRouter or a sorted failure. A direct attempt runs first. Only a VpsUnreachableException from
     * that attempt opens a five-minute relay window in the companion and repeats the same request. If
     * the repeat is also unreachable or answers 404, 502, 503 or 504, the window is closed and the
     * direct error is returned.
     */
    suspend fun bindRouterIdentity(
        id: String,
        externalKey: String,
    ): Result<VpsRouter> {
        // Cancellation is the only error that escapes. Auth, state and argument errors keep their
        // type, and any other Throwable is wrapped as VpsUnreachableException, the only type that
        // can start the relay path.
        val direct = try {
            val response = http.post(url("/routers/$id/identity")) {
                bearer()
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(VpsIdentityRequest(externalKey)))
            }
            val text = response.requireText()
            Result.success(json.decodeFromString<VpsRouter>(text))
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

        // Ne basculer que si le direct est injoignable et qu'on n'est PAS déjà en relais.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }
        // Relais actif pendant 5 minutes.
        Companion.relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS

        val relayed = try {
            val response = http.post(url("/routers/$id/identity")) {
                bearer()
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(VpsIdentityRequest(externalKey)))
            }
            val text = response.requireText()
            Result.success(json.decodeFromString<VpsRouter>(text))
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

        // Relais lui aussi injoignable : on abandonne la bascule et on rend l'erreur du direct.
        val e = relayed.exceptionOrNull()
        // && binds tighter than ||, so the status code is checked only for VpsHttpException. A
        // success or any other failure from the relay is returned as it is.
        if (e is VpsUnreachableException ||
            e is VpsHttpException && e.statusCode in setOf(404, 502, 503, 504)
        ) {
            Companion.relayUntil = 0L
            return direct
        }
        return relayed
    }

    /*
     * Sends a router-transfer offer to the VPS API and retries once through a relay when the server
     * cannot be reached. attemptOffer makes a single request and turns every failure into a Result, so
     * offerTransfer can choose whether to retry by exception type alone. The relay window is shared
     * state changed through relayUntil, so it affects later calls too.
     */
    /** Offre le transfert des routeurs à un destinataire par e-mail
     *  (POST /sharing/transfers). En cas d'échec réseau, réessaie une fois via le relais. */
    suspend fun offerTransfer(
        routerIds: List<Int>,
        email: String,
        note: String,
    ): Result<VpsTransferOffer> {
        val first = attemptOffer(routerIds, email, note)
        // Only unreachable failures are retried, not auth, HTTP or parse errors. The retry happens
        // only if the first attempt was not already on the relay and isConfigured holds.
        if (first.exceptionOrNull() is VpsUnreachableException && !viaRelay && isConfigured()) {
            // Opens a five-minute window: with a current time of 1_000_000 ms, the relay holds
            // until 1_300_000.
            relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
            val withRelay = attemptOffer(routerIds, email, note)
            val failure = withRelay.exceptionOrNull()
            // A 404, 502, 503 or 504 counts as a broken relay. Any other HTTP status, such as 400,
            // is returned as the relay attempt's result.
            val relayBroken = failure is VpsUnreachableException ||
                (failure is VpsHttpException && failure.statusCode in setOf(404, 502, 503, 504))
            if (relayBroken) {
                // The relay itself is unusable: stop using it and report the original failure.
                relayUntil = 0
                // The window is reset to 0, and the caller sees the direct failure, not the
                // relay's.
                return first
            }
            return withRelay
        }
        return first
    }

    private suspend fun attemptOffer(
        routerIds: List<Int>,
        email: String,
        note: String,
    ): Result<VpsTransferOffer> = try {
        val response: HttpResponse = http.post(url("/sharing/transfers")) {
            bearer()
            contentType(ContentType.Application.Json)
            setBody(json.encodeToString(VpsTransferRequest.serializer(), VpsTransferRequest(routerIds, email, note)))
        }
        Result.success(json.decodeFromString(VpsTransferOffer.serializer(), response.requireText()))
    } catch (e: CancellationException) {
        throw e
    } catch (e: VpsAuthException) {
        Result.failure(e)
    } catch (e: IllegalStateException) {
        Result.failure(e)
    } catch (e: IllegalArgumentException) {
        Result.failure(e)
    } catch (e: Throwable) {
        // Any other failure is treated as the server being unreachable.
        Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
    }

    /*
     * Fetches the user's sharing transfers as a Result. Auth, status and parsing errors are returned
     * as they are, and any other throwable is wrapped as VpsUnreachableException. Only that
     * unreachable case starts a retry, and only when viaRelay is false and isConfigured is true. The
     * retry sets relayUntil to a five-minute deadline and resends the same request. If the retry
     * is also unreachable or gets 404, 502, 503 or 504, the deadline is reset and the direct failure
     * is returned.
     */
    /** Transferts de partage visibles par l’utilisateur connecté. */
    suspend fun transfers(): Result<VpsTransfers> {
        val direct = try {
            val response = http.get(url("/sharing/transfers")) { bearer() }
            Result.success(json.decodeFromString<VpsTransfers>(response.requireText()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops. This clause must come before the
            // IllegalStateException one, because the exception extends it and would otherwise be
            // swallowed.
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            // kotlinx.serialization decoding errors extend IllegalArgumentException, so malformed
            // JSON is returned unchanged and never triggers the relay.
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }

        // Seul un échec réseau en accès direct déclenche le passage par le relais.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }
        // At a now of 1,000,000 ms, the deadline becomes 1,300,000 ms.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS

        val relayed = try {
            val response = http.get(url("/sharing/transfers")) { bearer() }
            Result.success(json.decodeFromString<VpsTransfers>(response.requireText()))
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

        // Relais lui aussi injoignable, ou statut 404/502/503/504 : on quitte le
        // mode relais et on rend l’échec de l’accès direct.
        val error = relayed.exceptionOrNull()
        if (error is VpsUnreachableException ||
            error is VpsHttpException && error.statusCode in setOf(404, 502, 503, 504)
        ) {
            // Zero clears the relay deadline at once.
            relayUntil = 0L
            return direct
        }
        return relayed
    }

    /*
     * Posts the acceptance of a sharing transfer and, when the direct attempt fails only by being
     * unreachable, opens a five-minute relay window through relayUntil and retries once. If the relay
     * does no better, it closes that window again. Failures come back as Result values; only
     * cancellation is thrown.
     */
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
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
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

    /*
     * Posts the accept-all request for sharing transfers, decodes the reply and reports every failure
     * through Result. If the direct call fails as unreachable, it sets the shared relayUntil window
     * and retries once. If the relay also fails with an infrastructure error, it clears the window and
     * returns the direct failure.
     */
    // Sends the accept-all request, retries once through the relay when the
    // VPS is unreachable, and decodes the reply.
    suspend fun acceptAllTransfers(): Result<VpsAcceptAll> {
        // Cancellation is rethrown so coroutine cancellation still propagates. Auth, state and
        // argument errors pass through unchanged, including serialization errors, which extend
        // IllegalArgumentException, so none of these trigger a retry. Every other throwable
        // becomes VpsUnreachableException, the only failure that triggers a relay retry.
        suspend fun attempt(): Result<VpsAcceptAll> = try {
            val response: HttpResponse = http.post(url("/sharing/transfers/accept-all")) { bearer() }
            Result.success(json.decodeFromString<VpsAcceptAll>(response.requireText()))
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

        var result = attempt()
        // Mid-call relay failover : la route directe qui vient de couper
        // bascule sur le relais pour la suite.
        if (result.exceptionOrNull() is VpsUnreachableException &&
            !viaRelay && isConfigured()
        ) {
            // The window is set before the retry. 5 * 60 * 1000 gives 300000 ms from now.
            relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
            val direct = result
            result = attempt()
            // Si le relais est injoignable ou renvoie une erreur d'infra
            // (404, 502, 503, 504), on abandonne le relais et on garde la
            // réponse de la requête directe.
            val failure = result.exceptionOrNull()
            // Other relay failures, such as an auth error or a 500, become the result and leave
            // the relay window in place.
            val shouldFallBackToDirect = failure is VpsUnreachableException ||
                (failure is VpsHttpException &&
                    failure.statusCode in setOf(404, 502, 503, 504))
            if (shouldFallBackToDirect) {
                // Clearing the window drops the relay, and the caller gets the direct attempt's
                // unreachable failure.
                relayUntil = 0L
                result = direct
            }
        }
        return result
    }

    /*
     * Posts a transfer decision to the VPS and reports the outcome as a Result instead of throwing.
     * Cancellation is rethrown, auth, state and argument errors are kept as they are, and every other
     * error becomes VpsUnreachableException. Only that unreachable case leads to a single retry after
     * opening a five-minute relay window. If the retry is also unreachable or gets a gateway-like
     * status, the window is cleared and the first error is returned.
     */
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
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val retried = try {
            // url() is called again after relayUntil is set, so the retry is built with the relay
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
                relayUntil = 0; first
            }
            is VpsHttpException -> if (e.statusCode in setOf(404, 502, 503, 504)) {
                relayUntil = 0; first
            } else retried
            else -> retried
        }
    }

    /*
     * Fetches a router's current shares from the VPS API and retries once when the first attempt
     * counts as unreachable. Each attempt turns its outcome into a Result. Auth, state and argument
     * errors are kept as they are, and every other error is wrapped as VpsUnreachableException. Only
     * that kind sets relayUntil five minutes ahead and sends the same request again. If the retry is
     * also unreachable, or fails with status 404, 502, 503 or 504, relayUntil goes back to 0 and the
     * first failure is returned.
     */
    /**
     * Partages actuels du routeur. Tente d'abord la connexion directe ; si le serveur
     * est injoignable, bascule sur le relais pendant 5 minutes et refait la requête.
     */
    suspend fun shares(routerId: String): Result<VpsShares> {
        val direct: Result<VpsShares> = try {
            val target = url("/sharing/routers/$routerId/shares")
            val builder = HttpRequestBuilder().apply {
                url(target); bearer(); method = HttpMethod.Get
            }
            val response = HttpStatement(builder, http).execute()
            Result.success(json.decodeFromString<VpsShares>(response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Any other error, such as a network failure, becomes VpsUnreachableException, the
            // only failure that can lead to the retry.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }

        // Returns at once on success, on any other kind of failure, when viaRelay is already true,
        // or when isConfigured is false.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) return direct

        // Direct injoignable : on force le relais pour les 5 prochaines minutes.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS

        val relayed: Result<VpsShares> = try {
            val target = url("/sharing/routers/$routerId/shares")
            val builder = HttpRequestBuilder().apply {
                url(target); bearer(); method = HttpMethod.Get
            }
            val response = HttpStatement(builder, http).execute()
            Result.success(json.decodeFromString<VpsShares>(response.requireText()))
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

        // Le relais n'aide pas non plus : on annule la bascule et on rend l'échec direct.
        val e = relayed.exceptionOrNull()
        // Example: a retry failing with a VpsHttpException of status 503 yields the direct error,
        // while a status of 500 is returned as the retry's own failure.
        if (e is VpsUnreachableException || e is VpsHttpException && e.statusCode in setOf(404, 502, 503, 504)) {
            relayUntil = 0L
            return direct
        }
        return relayed
    }

    /*
     * Posts a share request for a router to the backend and reports the outcome as a Result. An
     * unreachable-server failure sets a five-minute relay deadline and retries once. If the retry also
     * fails at transport or gateway level, the deadline is cleared.
     */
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
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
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

    /*
     * Sends share deletions to the VPS through the shared HttpClient and reports each outcome as a
     * Result instead of throwing. Only transport failures set a relay window and repeat the same
     * request. That window is cleared again when the repeat also fails in transport or with a
     * gateway-like status.
     */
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
        if ((result.exceptionOrNull() is VpsUnreachableException) && !viaRelay && isConfigured()) {
            // At 1,000,000 ms now, the relay window ends at 1,300,000 ms.
            relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS  // 5 minutes after a VPS failure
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
                relayUntil = 0L // relay also unavailable — disable for next time
            } else {
                return retry
            }
        }
        // Reached on first-try success, on non-transport errors, or when the failed retry is
        // discarded.
        return result
    }

    /*
     * Uploads a file to a router's staging endpoint and parses the server's description of the staged
     * file. A local attempt function makes one request and sorts failures into auth, state and
     * argument errors versus unreachable ones. Only an unreachable first failure leads to a second try
     * after setting a relay window. The relay setting is cleared again if that second try also fails
     * in a way that indicates the server could not be reached.
     */
    /**
     * Envoie [bytes] au routeur (`POST /routers/{id}/files/stage`) sous le nom [name].
     * Renvoie le fichier stagé décrit par le serveur.
     */
    suspend fun stageFile(routerId: String, name: String, bytes: ByteArray): Result<VpsStagedFile> {
        suspend fun attempt(): Result<VpsStagedFile> = try {
            // The URL is computed inside each attempt, so the second call re-reads url() after
            // relayUntil is set.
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
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val second = attempt()
        val secondError = second.exceptionOrNull()
        // For example, a relayed 503 clears the relay and returns the first unreachable error.
        val needsRelay = secondError is VpsUnreachableException ||
            (secondError is VpsHttpException && secondError.statusCode in setOf(404, 502, 503, 504))
        if (needsRelay) relayUntil = 0L
        return if (needsRelay) first else second
    }

    /*
     * Fetches the current ticket quota from the VPS as a Result, decoding the JSON body into
     * VpsTicketQuota. The direct attempt runs first. Only an unreachable failure, when not already on
     * the relay and when isConfigured() holds, opens a five-minute window in relayUntil and repeats
     * the request. The relayed result replaces the direct one unless the relay also looks down.
     */
    /**
     * Quota ACTUEL des tickets.
     * Si le VPS est injoignable en direct, la requête est rejouée via le relais.
     * @param routerId optionnel : transmis en paramètre `routerId` de la requête.
     */
    suspend fun ticketQuota(routerId: String? = null): Result<VpsTicketQuota> {
        val direct = try {
            // Builds the optional query: routerId "r1" gives "/quota/tickets?routerId=r1", and
            // null adds nothing.
            val query = routerId?.let { "?routerId=$it" }.orEmpty()
            val response = http.get(url(TicketQuotaPath + query)) { bearer() }
            Result.success(json.decodeFromString<VpsTicketQuota>(response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(VpsUnreachableException(e.message ?: UnreachableMessage, e))
        }

        // Returns the direct result on success, on any other failure type, when already on the
        // relay, or when isConfigured() is false.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }

        // Bascule sur le relais pendant 5 minutes, puis nouvel essai.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val relayed = try {
            val query = routerId?.let { "?routerId=$it" }.orEmpty()
            val response = http.get(url(TicketQuotaPath + query)) { bearer() }
            Result.success(json.decodeFromString<VpsTicketQuota>(response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(VpsUnreachableException(e.message ?: UnreachableMessage, e))
        }

        // Relais lui aussi indisponible : on le désactive et on garde l'échec direct.
        val error = relayed.exceptionOrNull()
        // A relay error such as a 500 or a decoding failure is returned as is. Unreachable, 404,
        // 502, 503 or 504 zeroes relayUntil and keeps the direct failure.
        if (error is VpsUnreachableException ||
            error is VpsHttpException && error.statusCode in setOf(404, 502, 503, 504)
        ) {
            relayUntil = 0L
            return direct
        }
        return relayed
    }

    /*
     * Reserves a number of tickets on the VPS quota service and decodes the granted quota, returning
     * every outcome as a Result rather than throwing. The request is posted once. Only a failure
     * wrapped as VpsUnreachableException can lead to a second attempt, and only when the client is
     * configured and not already on the relay. Before that attempt relayUntil is pushed five minutes
     * ahead, and it is reset to zero if the second attempt also fails at the transport or gateway
     * level.
     */
    /**
     * Cancellation is the only outcome that escapes as an exception. Authentication, state and
     * argument errors keep their own types, and everything else becomes VpsUnreachableException.
     */
    suspend fun reserveTickets(routerId: String?, count: Int): Result<VpsTicketQuota> {
        val direct: Result<VpsTicketQuota> = try {
            val response = http
                .post("${url("/quota/tickets/reserve")}") {
                    bearer()
                    contentType(ContentType.Application.Json)
                    // The router id is sent as a number when it parses: "12" becomes 12, while
                    // "abc" or null is sent as null.
                    setBody(
                        json.encodeToString(
                            VpsQuotaRequest.serializer(),
                            VpsQuotaRequest(count, routerId?.toIntOrNull()),
                        ),
                    )
                }
            val raw = response.requireText()
            Result.success(json.decodeFromString(VpsTicketQuota.serializer(), raw))
        } catch (error: CancellationException) {
            // Rethrowing keeps coroutine cancellation propagating instead of turning it into a
            // failed Result that would look like an unreachable server.
            throw error
        } catch (error: VpsAuthException) {
            Result.failure(error)
        } catch (error: IllegalStateException) {
            Result.failure(error)
        } catch (error: IllegalArgumentException) {
            // Decoding errors from kotlinx.serialization extend IllegalArgumentException, so a
            // malformed body lands here and never triggers the relay attempt.
            Result.failure(error)
        } catch (error: Throwable) {
            // The message falls back to a fixed text when the cause has none, so the wrapper
            // always carries a message.
            Result.failure(VpsUnreachableException(error.message ?: "Connexion au serveur VPS impossible.", error))
        }

        // Success, or any failure other than unreachable, returns at once. The same happens when
        // already on the relay or not configured, so the second attempt never runs more than once
        // per call.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }

        // Stay on the relay for the next five minutes.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS

        val relayed: Result<VpsTicketQuota> = try {
            val response = http
                .post("${url("/quota/tickets/reserve")}") {
                    bearer()
                    contentType(ContentType.Application.Json)
                    setBody(
                        json.encodeToString(
                            VpsQuotaRequest.serializer(),
                            VpsQuotaRequest(count, routerId?.toIntOrNull()),
                        ),
                    )
                }
            // The same request body is rebuilt and posted again after relayUntil has been set.
            Result.success(json.decodeFromString(VpsTicketQuota.serializer(), response.requireText()))
        } catch (relayError: CancellationException) {
            throw relayError
        } catch (relayError: VpsAuthException) {
            Result.failure(relayError)
        } catch (relayError: IllegalStateException) {
            Result.failure(relayError)
        } catch (relayError: IllegalArgumentException) {
            Result.failure(relayError)
        } catch (relayError: Throwable) {
            Result.failure(VpsUnreachableException(relayError.message ?: "Connexion au serveur VPS impossible.", relayError))
        }

        // The relay could not serve the call either: stop preferring it and report the
        // direct failure. Any other answer from the relay is returned as is.
        val relayError = relayed.exceptionOrNull()
        // For example, a relay answer with status 503 clears relayUntil and returns the direct
        // failure, while a 500 is returned as the relayed result.
        if (relayError is VpsUnreachableException ||
            (relayError is VpsHttpException &&
                setOf(404, 502, 503, 504).contains(relayError.statusCode))
        ) {
            relayUntil = 0L
            return direct
        }
        return relayed
    }

    /*
     * Posts a ticket release to the VPS quota endpoint, decodes the returned quota and reports every
     * non-cancellation failure through Result. A transport failure causes one identical resend after
     * relayUntil is set, so only that field differs between the two attempts.
     */
    // Sends a ticket release request to the VPS. When the server is unreachable, the
    // request is retried through the relay; if that fails too, the relay marker is cleared.
    suspend fun releaseTickets(routerId: String?, count: Int): Result<VpsTicketQuota> {
        // Auth, state and argument errors pass through unwrapped; any other throwable becomes
        // VpsUnreachableException, the only kind that allows the retry.
        suspend fun send(id: String?, qty: Int): Result<VpsTicketQuota> {
            return try {
                val body = http.post(url("/quota/tickets/release")) {
                    bearer()
                    contentType(ContentType.Application.Json)
                    // A null or non-numeric router id is sent as null, e.g. "12" gives 12 and "r1"
                    // gives null.
                    setBody(json.encodeToString(VpsQuotaRequest.serializer(), VpsQuotaRequest(qty, id?.toIntOrNull())))
                }.requireText()
                Result.success(json.decodeFromString(VpsTicketQuota.serializer(), body))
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
        }
        val result = send(routerId, count)
        val first = result.exceptionOrNull()
        // On success, a non-transport error, an active relay or an unconfigured client, there is
        // no retry.
        if (first !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return result
        }
        // The relay window is now plus 300000 ms.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val retried = send(routerId, count)
        val second = retried.exceptionOrNull()
        // The relay failed as well: leave relay mode and report the first failure.
        if (second is VpsUnreachableException || (second is VpsHttpException && second.statusCode in setOf(404, 502, 503, 504))) {
            relayUntil = 0L
            return result
        }
        // A relay success or any other relay error keeps relayUntil set.
        return retried
    }

    /*
     * Fetches roaming vouchers from the VPS. If the direct request fails as unreachable, it opens a
     * timed relay window and retries once. Each attempt returns a Result rather than throwing, except
     * on coroutine cancellation. The direct result is kept, and if the relay is unavailable too, the
     * window is closed and the direct result is returned.
     */
    /**
     * Bons d'itinérance, servis par le VPS directement avec repli sur le relai
     * si le VPS est injoignable.
     */
    suspend fun roamingVouchers(): Result<RoamingVouchers> {
        // Catch order matters here. Auth, state and argument errors pass through unchanged.
        // Because kotlinx.serialization's SerializationException extends IllegalArgumentException,
        // a malformed body stays a decode error and never triggers the relay.
        val directResult = try {
            val response = http.get(url("/roaming/vouchers")) {
                bearer()
            }
            Result.success(json.decodeFromString<RoamingVouchers>(response.requireText()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported as a
            // failed Result.
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Any other throwable becomes VpsUnreachableException, the only failure type that
            // leads to the relay retry.
            Result.failure(
                VpsUnreachableException(
                    e.message ?: "Connexion au serveur VPS impossible.",
                    e,
                )
            )
        }
        if (directResult.exceptionOrNull() !is VpsUnreachableException) return directResult

        // Repli : on ouvre une fenêtre de relai et on retente une fois.
        if (viaRelay || !isConfigured()) return directResult
        // With RELAY_HOLD_MS at 300,000, a call at epoch 1,000,000 ms sets relayUntil to
        // 1,300,000.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val relayResult = try {
            val response = http.get(url("/roaming/vouchers")) {
                bearer()
            }
            Result.success(json.decodeFromString<RoamingVouchers>(response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(
                VpsUnreachableException(
                    e.message ?: "Connexion au serveur VPS impossible.",
                    e,
                )
            )
        }
        val relayError = relayResult.exceptionOrNull()
        // Only an unreachable error or HTTP 404, 502, 503 or 504 counts as no relay. Any other
        // relay outcome, success or an error such as an auth failure, is returned as is and leaves
        // the window open.
        val relayAlsoUnavailable = relayError is VpsUnreachableException ||
            (relayError is VpsHttpException && relayError.statusCode in setOf(404, 502, 503, 504))
        return if (relayAlsoUnavailable) {
            // Le relai n'est pas disponible non plus : on ferme la fenêtre de relai
            // et on renvoie le résultat de l'appel direct.
            relayUntil = 0L
            directResult
        } else {
            relayResult
        }
    }

    /*
     * Fetches the roaming sessions once and, only when that attempt fails as unreachable, sets the
     * shared companion deadline relayUntil five minutes ahead and tries once more. Both attempts sort
     * errors the same way. If the second attempt is also unreachable or answers 404, 502, 503 or 504,
     * relayUntil is reset and the first failure is returned.
     */
    suspend fun roamingSessions(): Result<RoamingSessions> {
        val direct: Result<RoamingSessions> = try {
            val response = http.get(url("/roaming/sessions")) { bearer() }
            Result.success(json.decodeFromString<RoamingSessions>(response.requireText()))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is never wrapped as unreachable and never starts a
            // retry.
            throw e
        } catch (e: VpsAuthException) {
            // Auth, state and argument errors (kotlinx.serialization decode errors are
            // IllegalArgumentException) pass through unwrapped, so they never trigger the relay.
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Any other throwable counts as unreachable, with a fixed message when it has none.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }

        // A success has no exception, so it returns here, as does any failure when already on the
        // relay or unconfigured.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }

        // Direct call failed: route through the relay for five minutes and retry.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val relayed: Result<RoamingSessions> = try {
            val response = http.get(url("/roaming/sessions")) { bearer() }
            Result.success(json.decodeFromString<RoamingSessions>(response.requireText()))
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

        // Relay unusable too: go back to direct mode and report the original failure.
        val error = relayed.exceptionOrNull()
        // A relayed 503, for example, clears relayUntil, while a relayed success or auth error
        // keeps the five-minute deadline.
        if (error is VpsUnreachableException ||
            (error is VpsHttpException && setOf(404, 502, 503, 504).contains(error.statusCode))
        ) {
            relayUntil = 0L
            return direct
        }
        return relayed
    }

    /*
     * Fetches the roaming router list as a Result, turning each request's exception into a typed
     * failure instead of throwing. A first request runs, and only a VpsUnreachableException, while
     * viaRelay is false and isConfigured() holds, leads to a second identical request after relayUntil
     * is pushed five minutes ahead. relayUntil lives in the companion, so every instance shares it,
     * and setting or clearing it here affects later calls.
     */
    suspend fun roamingRouters(): Result<RoamingRouters> {
        val first = try {
            Result.success(
                json.decodeFromString<RoamingRouters>(
                    http.get(url("/roaming/routers")) {
                        bearer()
                    }.requireText()
                )
            )
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not folded into a failed Result.
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            // Serialization errors from kotlinx extend IllegalArgumentException, so a malformed
            // body stays a plain failure and never starts the retry.
            Result.failure(e)
        } catch (e: Throwable) {
            // Anything else, such as a network error, becomes VpsUnreachableException, the only
            // failure that leads to the second attempt.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }
        if (first.exceptionOrNull() is VpsUnreachableException && !viaRelay && isConfigured()) {
            // For example, at a current time of 1,000,000 ms, relayUntil becomes 1,300,000.
            Companion.relayUntil =
                Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
            val second = try {
                Result.success(
                    json.decodeFromString<RoamingRouters>(
                        http.get(url("/roaming/routers")) {
                            bearer()
                        }.requireText()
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
            val secondError = second.exceptionOrNull()
            if (secondError is VpsUnreachableException ||
                secondError is VpsHttpException && secondError.statusCode in setOf(404, 502, 503, 504)
            ) {
                // Clearing relayUntil ends the relay window, and the caller gets the first, direct
                // error rather than the relay's.
                Companion.relayUntil = 0L
                return first
            }
            // Any other outcome, including an auth failure or another HTTP status, is returned
            // unchanged.
            return second
        }
        return first
    }

    /** Génère des vouchers roaming. Si le VPS est injoignable en direct, rejoue la requête via le relay. */
    suspend fun roamingGenerate(req: RoamingGenerateRequest): Result<RoamingGenerated> {
        // Only the catch-all branch makes a VpsUnreachableException, and that is the only error
        // that allows a replay. Decoding errors from kotlinx.serialization extend
        // IllegalArgumentException, so they are returned without a replay.
        suspend fun send(body: RoamingGenerateRequest): Result<RoamingGenerated> = try {
            val response = http.post(url("/roaming/vouchers/generate")) {
                bearer(); contentType(ContentType.Application.Json)
                setBody(json.encodeToString(RoamingGenerateRequest.serializer(), body))
            }
            Result.success(json.decodeFromString(RoamingGenerated.serializer(), response.requireText()))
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
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }
        val first = send(req)
        if (first.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) return first
        // Direct injoignable : on passe par le relay pendant 5 minutes et on rejoue la requête.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val retried = send(req)
        val error = retried.exceptionOrNull()
        // Le relay échoue aussi : il est effacé et l'échec direct est rendu.
        if (error is VpsUnreachableException ||
            (error is VpsHttpException && error.statusCode in setOf(HttpStatusCode.NotFound.value,
                HttpStatusCode.BadGateway.value, HttpStatusCode.ServiceUnavailable.value,
                HttpStatusCode.GatewayTimeout.value))
        ) {
            relayUntil = 0L
            return first
        }
        // Any other relay result, success or error, is returned, and relayUntil stays set.
        return retried
    }

    /*
     * Performs one roaming voucher action over HTTP and reports the outcome as a Result. A nested
     * attempt sends the request and sorts the exceptions. The outer code retries once after a
     * connection-level failure: it sets relayUntil first, and resets it to zero if the retry also
     * fails to connect or returns a gateway-style status.
     */
    // Sends the roaming voucher action. When the VPS is unreachable, retries through the
    // relay, and clears the relay marker again when the relay cannot serve the call either.
    suspend fun roamingVoucherAction(id: Int, action: String): Result<Unit> {
        // Only "delete" maps to HTTP DELETE; any other action string becomes a path segment of a
        // POST.
        suspend fun attempt(): Result<Unit> = try {
            val response: HttpResponse = if (action == "delete") {
                http.delete(url("/roaming/vouchers/$id")) { bearer() }
            } else {
                http.post(url("/roaming/vouchers/$id/$action")) { bearer() }
            }
            response.requireText()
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

        val direct = attempt()
        // The retry is also skipped when viaRelay is already true or isConfigured() returns false.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) return direct
        // Route through the relay for the next five minutes.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val relayAttempt = attempt()
        return when (val error = relayAttempt.exceptionOrNull()) {
            is VpsUnreachableException -> {
                relayUntil = 0L
                // Returns the first failure rather than the retry's failure.
                direct
            }
            is VpsHttpException -> if (error.statusCode in setOf(HttpStatusCode.NotFound.value, HttpStatusCode.BadGateway.value, HttpStatusCode.ServiceUnavailable.value, HttpStatusCode.GatewayTimeout.value)) {
                relayUntil = 0L
                direct
            } else relayAttempt
            else -> relayAttempt
        }
    }

    /*
     * Sends roaming router enable or disable commands to the VPS API as bearer-authenticated POSTs and
     * returns every outcome as a Result. Only failures classed as unreachable lead to a single retry,
     * made after relayUntil is set five minutes ahead.
     */
    /**
     * Active ou désactive un routeur Roaming. Priorité au VPS, avec
     * repli relais seulement si le serveur est injoignable.
     */
    suspend fun roamingRouterAction(routerId: String, enable: Boolean): Result<Unit> {
        // Catch order matters: cancellation is rethrown so coroutine cancellation propagates, the
        // three listed exception types are returned unchanged, and any other Throwable becomes
        // VpsUnreachableException, the only error that triggers the retry.
        suspend fun attempt(): Result<Unit> = try {
            val path = "/roaming/routers/$routerId/${if (enable) "enable" else "disable"}"
            // Resolved before the builder block, where url(String) means the ktor extension.
            val target = url(path)
            http.request {
                url(target)
                bearer()
                method = HttpMethod.Post
            }.requireText()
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

        val direct = attempt()
        val directError = direct.exceptionOrNull()
        // Successes and other errors return as they are; so does any result when viaRelay is true
        // or isConfigured() is false.
        if (directError !is VpsUnreachableException || viaRelay || !isConfigured()) return direct

        // Route through the relay for the next five minutes, then retry once.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val relayed = attempt()
        val relayedError = relayed.exceptionOrNull()
        val relayUnavailable = relayedError is VpsUnreachableException ||
            (relayedError is VpsHttpException && relayedError.statusCode in setOf(404, 502, 503, 504))
        // For example, a relayed 503 resets relayUntil to 0 and returns the first direct failure.
        if (relayUnavailable) relayUntil = 0L
        return if (relayUnavailable) direct else relayed
    }

    /*
     * Fetches a router's device list from the VPS API and, when the direct call cannot connect,
     * retries once after setting relayUntil five minutes ahead. Both attempts map errors the same way:
     * auth, state and argument errors pass through unchanged, and any other throwable becomes
     * VpsUnreachableException, the only type that triggers the retry. relayUntil is reset to zero when
     * the retry also cannot reach the server or gets a 404, 502, 503 or 504.
     */
    /**
     * Liste les appareils du routeur (cf. `GET /routers/{id}/devices`).
     *
     * Si l'appel direct échoue faute de connexion, que le relais n'est pas déjà actif et que le
     * client est configuré, le relais est activé pour 5 minutes et l'appel est refait. Si ce
     * second essai échoue à son tour (injoignable ou 404/502/503/504), le relais est désactivé et
     * le premier résultat est renvoyé.
     */
    public suspend fun devices(routerId: String): Result<VpsDevices> {
        val first: Result<VpsDevices> = try {
            val response = http.get(url("/routers/$routerId/devices")) { bearer() }
            val text = response.requireText()
            Result.success(json.decodeFromString(VpsDevices.serializer(), text))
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
        if (first.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return first
        }
        // 300_000 ms is five minutes from now, set before the second request is built.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val second: Result<VpsDevices> = try {
            val response = http.get(url("/routers/$routerId/devices")) { bearer() }
            val text = response.requireText()
            Result.success(json.decodeFromString(VpsDevices.serializer(), text))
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
        val error = second.exceptionOrNull()
        // Other failures of the second try, such as an auth error or a 500, are returned as they
        // are and leave relayUntil unchanged.
        if (error is VpsUnreachableException ||
            error is VpsHttpException && error.statusCode in setOf(404, 502, 503, 504)
        ) {
            relayUntil = 0L
            return first
        }
        return second
    }

    /**
     * Asks the VPS to discover the devices behind [routerId]. When the direct call is unreachable,
     * the relay is switched on for five minutes and the call is tried once more. If that attempt is
     * unreachable too, or answers 404/502/503/504, the relay is switched off again and the direct
     * failure is returned.
     */
    suspend fun discoverDevices(routerId: String): Result<VpsDiscovered> {
        // The catch order matters. CancellationException is a subclass of IllegalStateException,
        // so it must be caught first to keep coroutine cancellation working. Serialization errors
        // are IllegalArgumentException, so a malformed reply stays a plain failure and never
        // triggers the relay retry.
        val direct: Result<VpsDiscovered> = try {
            Result.success(
                json.decodeFromString(
                    VpsDiscovered.serializer(),
                    http.get(url("/routers/$routerId/devices/discover")) { bearer() }.requireText(),
                ),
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
        // This returns immediately on success, on any failure that is not an unreachable error,
        // when already going through the relay, or when isConfigured() is false.
        if (direct.exceptionOrNull() !is VpsUnreachableException || viaRelay || !isConfigured()) {
            return direct
        }
        // The deadline is 300000 ms, which is five minutes from now. It lives on the companion, so
        // every client instance sees it.
        Companion.relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        // This repeats the direct attempt exactly, with the same error mapping.
        val relayed: Result<VpsDiscovered> = try {
            Result.success(
                json.decodeFromString(
                    VpsDiscovered.serializer(),
                    http.get(url("/routers/$routerId/devices/discover")) { bearer() }.requireText(),
                ),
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
        val relayError = relayed.exceptionOrNull()
        // Because && binds tighter than ||, this reads as "unreachable, or an HTTP error with
        // status 404/502/503/504". A relayed 500, for instance, is returned as is and the relay
        // deadline stays set.
        if (relayError is VpsUnreachableException ||
            relayError is VpsHttpException && setOf(404, 502, 503, 504).contains(relayError.statusCode)
        ) {
            Companion.relayUntil = 0L
            // Returning the direct result hides the relay failure, so callers see the original
            // unreachable error.
            return direct
        }
        return relayed
    }

    /*
     * Posts a device-creation request for a router and decodes the reply into a Result, sorting
     * failures into cancellation, errors passed through and unreachable errors. When the first try is
     * unreachable, it sets the shared relayUntil deadline, tries once more and then keeps or clears
     * that deadline based on how the retry ends.
     */
    /**
     * Ajoute un appareil au routeur [routerId]. Sur échec réseau, réessaie une fois via le relais.
     * L'annulation de la coroutine est propagée ; les erreurs d'authentification et d'état sont
     * rendues telles quelles, les autres deviennent [VpsUnreachableException].
     */
    suspend fun addDevice(routerId: String, req: VpsDeviceRequest): Result<VpsDeviceCreated> {
        // A local function, so each call rebuilds and sends the whole request, including the JSON
        // body.
        suspend fun attempt(): Result<VpsDeviceCreated> = try {
            val response = http.post(url("/routers/$routerId/devices")) {
                bearer()
                contentType(ContentType.Application.Json)
                setBody(json.encodeToString(VpsDeviceRequest.serializer(), req))
            }
            Result.success(json.decodeFromString(VpsDeviceCreated.serializer(), response.requireText()))
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            // Falls back to a fixed message when the cause has none.
            Result.failure(VpsUnreachableException(e.message ?: "Connexion au serveur VPS impossible.", e))
        }
        val r = attempt()
        val e = r.exceptionOrNull()
        if (e is VpsUnreachableException && !viaRelay && isConfigured()) {
            // For example, a current time of 1,000,000 ms gives 1,300,000, set before the retry
            // runs.
            relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
            val retry = attempt()
            val re = retry.exceptionOrNull()
            val relayFailed = re is VpsUnreachableException ||
                (re is VpsHttpException && re.statusCode in setOf(404, 502, 503, 504))
            if (relayFailed) {
                // Clearing the deadline and returning r means the caller sees the first error, not
                // the relay's.
                relayUntil = 0L
                return r
            }
            // Any other retry failure, such as an auth error, is returned and the deadline stays
            // set.
            return retry
        }
        return r
    }

    /*
     * Deletes a router's device over HTTP, turning transport errors into VpsUnreachableException; on
     * such a failure it sets relayUntil and retries once, clearing relayUntil again if the retry also
     * fails that way.
     */
    /**
     * Removes a device from a router. When the VPS server cannot be reached
     * directly, the relay is enabled for a while and the call is retried once;
     * if the relay fails as well, it is disabled again and the first failure
     * is returned.
     */
    suspend fun removeDevice(routerId: String, deviceId: Int): Result<Unit> {
        suspend fun attempt(path: String): Result<Unit> = try {
            val response = http.delete(url(path)) {
                bearer()
            }
            response.requireText()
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
        val first = attempt("/routers/$routerId/devices/$deviceId")
        // The retry runs only when the first failure is unreachable, viaRelay is false and
        // isConfigured() returns true.
        if (first.exceptionOrNull() is VpsUnreachableException && !viaRelay && isConfigured()) {
            val expiry = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
            relayUntil = expiry
            val second = attempt("/routers/$routerId/devices/$deviceId")
            val err = second.exceptionOrNull()
            // On the retry, unreachable or a 404, 502, 503 or 504 resets relayUntil to 0 and
            // returns the first failure. Any other result, success included, is returned as is.
            val shouldRevert = err is VpsUnreachableException ||
                (err is VpsHttpException && err.statusCode in setOf(404, 502, 503, 504))
            if (shouldRevert) {
                relayUntil = 0L
                return first
            }
            return second
        }
        return first
    }

    /*
     * Fetches one router's credentials as a Result and sorts failures into kinds, so that only an
     * unreachable server leads to a single repeat of the same request. Before the repeat, relayUntil
     * is set five minutes ahead; it is cleared again if the repeat also fails to reach the server. The
     * first attempt's result decides whether the second runs, and the second decides which of the two
     * results the caller gets back.
     */
    /** GET the credentials of a router.
     *
     * When the server can't be reached and the client isn't already going through the relay, the
     * relay is switched on for five minutes and the request is retried once. If that retry can't
     * reach the server either (or gets 404/502/503/504), the relay is switched off again and the
     * first failure is returned. */
    suspend fun routerCredentials(routerId: String): Result<VpsCredentials> {
        // Auth errors and IllegalState or IllegalArgument errors are kept as they are, and
        // anything else becomes VpsUnreachableException; kotlinx.serialization decode errors
        // extend IllegalArgumentException, so a malformed body is not treated as unreachable.
        val first = runCatching {
            val response = http.get(url("/sharing/routers/$routerId/credentials")) {
                bearer()
            }
            val creds: VpsCredentials = json.decodeFromString(
                VpsCredentials.serializer(),
                response.requireText(),
            )
            creds
        }.onFailure { t ->
            // Cancellation goes to the caller instead of becoming a failed result.
            if (t is CancellationException) throw t
        }.recoverCatching { t ->
            throw when (t) {
                is VpsAuthException -> t
                is IllegalStateException, is IllegalArgumentException -> t
                else -> VpsUnreachableException(
                    t.message ?: "Connexion au serveur VPS impossible.",
                    cause = t,
                )
            }
        }
        // The code continues only when all of these hold: the first attempt failed with
        // VpsUnreachableException, viaRelay is false and isConfigured() is true. For example, an
        // I/O error wrapped as unreachable, with no relay active, goes on to the repeat.
        if (first.isSuccess ||
            first.exceptionOrNull() !is VpsUnreachableException ||
            viaRelay ||
            !isConfigured()
        ) {
            return first
        }

        // Go through the relay for the next five minutes.
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        // This repeats the first request with the same error mapping, after relayUntil has been
        // set.
        val second = runCatching {
            val response = http.get(url("/sharing/routers/$routerId/credentials")) {
                bearer()
            }
            val creds: VpsCredentials = json.decodeFromString(
                VpsCredentials.serializer(),
                response.requireText(),
            )
            creds
        }.onFailure { t ->
            if (t is CancellationException) throw t
        }.recoverCatching { t ->
            throw when (t) {
                is VpsAuthException -> t
                is IllegalStateException, is IllegalArgumentException -> t
                else -> VpsUnreachableException(
                    t.message ?: "Connexion au serveur VPS impossible.",
                    cause = t,
                )
            }
        }
        val error = second.exceptionOrNull()
        // && binds tighter than ||, so the status set applies only to VpsHttpException. For
        // example, a 503 on the repeat clears relayUntil and returns the first failure, while an
        // auth failure falls through to the next return.
        if (error is VpsUnreachableException ||
            error is VpsHttpException &&
                error.statusCode in setOf(404, 502, 503, 504)
        ) {
            relayUntil = 0L
            return first
        }
        // This is reached on success of the repeat, or on a failure other than unreachable or one
        // of the listed statuses; relayUntil keeps its five-minute value.
        return second
    }

    /*
     * Deletes a router through the VPS API and reports the outcome as a Result. When the server is
     * unreachable, it sets a five-minute relay deadline and tries once more. If that second try also
     * fails in a relay-like way, it clears the deadline and returns the first failure.
     */
    /** Supprime un routeur. */
    suspend fun deleteRouter(id: String): Result<Unit> {
        // Cancellation is rethrown so the coroutine still stops. Auth, state and argument errors
        // pass through as they are. Any other throwable becomes VpsUnreachableException, the only
        // error that starts the relay retry.
        suspend fun attempt(): Result<Unit> = try {
            val resp = http.request(url("/routers/$id")) {
                bearer()
                method = HttpMethod.Delete
            }
            resp.requireText()
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: VpsAuthException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (t: Throwable) {
            Result.failure(VpsUnreachableException(t.message ?: "Connexion au serveur VPS impossible.", t))
        }

        val first = attempt()
        val err = first.exceptionOrNull()
        val reroute = err is VpsUnreachableException && !viaRelay && isConfigured()
        if (!reroute) return first
        // Serveur injoignable : on passe par le relais pendant 5 minutes et on réessaie.
        Companion.relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
        val second = attempt()
        val e2 = second.exceptionOrNull()
        // Statuses 404, 502, 503 and 504 count as relay failures. Any other status, such as 500,
        // is returned as the second result.
        val shouldFallBack = e2 is VpsUnreachableException ||
                (e2 is VpsHttpException && e2.statusCode in setOf(404, 502, 503, 504))
        if (!shouldFallBack) return second
        // Le relais échoue aussi : on le désactive et on rend le résultat du premier essai.
        Companion.relayUntil = 0
        return first
    }

    /*
     * Downloads an enrollment script from the VPS API and, when the direct path cannot be reached,
     * retries once inside a relay window. downloadEnrollment defines a local download step and an
     * attempt wrapper that turns errors into a Result, tries once, then may set the shared relayUntil
     * deadline and try again. relayUntil lives in the companion object, so all client instances share
     * one window.
     */
    /**
     * Télécharge le script d'enrôlement.
     */
    suspend fun downloadEnrollment(command: String, automaticFailover: Boolean): Result<String> {
        suspend fun download(): String {
            // A null base URL becomes an empty string before the URL is built.
            val baseUrl = if (viaRelay) url("") else prefs.vpsApiBaseUrl.orEmpty()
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
        relayUntil = Clock.System.now().toEpochMilliseconds() + RELAY_HOLD_MS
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
        private const val FALLBACK_MESSAGE = "Connexion au serveur VPS impossible."

        // Préfixe ajouté à l'URL du relais avant le chemin de l'API.
        const val RELAY_PATH = ""

        // Durée pendant laquelle les appels restent routés via le relais.
        // Durée du mode relais (~5 min) après un échec de connexion directe.
        /**
         * This is 300,000 ms, or five minutes: a failure at epoch ms 1,000,000 sets relayUntil to
         * 1,300,000.
         */
        const val RELAY_HOLD_MS: Long = 5 * 60 * 1000L

        /** Fenêtre partagée de repli vers le relais (horodatage de fin, en millisecondes). */
        @Volatile
        var relayUntil: Long = 0L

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

/** Codes d'erreur du relais traités comme une indisponibilité. */
private val RELAY_BAD_GATEWAY_CODES = setOf(404, 502, 503, 504)

private const val TicketQuotaPath = "/quota/tickets"
private const val UnreachableMessage = "Connexion au serveur VPS impossible."

/*
 * Matches a VpsHttpException with status 404 and exactly "Route introuvable".
 */
fun Throwable.isMissingVpsIdentityEndpoint(): Boolean =
    this is VpsHttpException && statusCode == 404 && message == "Route introuvable"
