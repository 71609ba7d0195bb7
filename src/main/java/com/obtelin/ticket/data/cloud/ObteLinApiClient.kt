/*
 * Turns loosely shaped JSON router records into CloudRouter values. Small helpers read a field
 * under several alternative key spellings, skip blank values and the literal text "null", and
 * accept numbers and booleans sent either as JSON types or as strings. toCloudRouter combines
 * these helpers, falling back to a caller-given gateway host and to a nested port object.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.routeros.isBareIpv4
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

private fun JsonElement.asObj(): JsonObject? = this as? JsonObject

private fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject

private fun JsonObject.arr(key: String): JsonArray? = this[key] as? JsonArray

/**
 * Returns the first key whose trimmed primitive is non-blank and not "null". Objects, arrays and
 * missing keys are skipped, and the result is "" when no key matches.
 */
private fun JsonObject.str(vararg keys: String): String {
    for (k in keys) {
        val v = (this[k] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        if (v.isNotBlank() && v != "null") return v
    }
    return ""
}

private fun JsonObject.preferredGatewayHost(): String {
    val candidates = listOf("vps_host", "gateway_host", "gatewayHost", "vpn_host", "public_host")
        .mapNotNull { key -> (this[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotBlank() && it != "null" } }
    // Any candidate accepted by isBareIpv4 beats earlier keys, so a hostname in vps_host loses to
    // an IPv4 in gateway_host. Without an IPv4 the first non-blank candidate wins, and with none
    // the result is empty.
    return candidates.firstOrNull { isBareIpv4(it) } ?: candidates.firstOrNull().orEmpty()
}

private fun JsonObject.bool(key: String, default: Boolean = false): Boolean {
    val prim = this[key] as? JsonPrimitive ?: return default
    // A real JSON boolean is returned as is; otherwise the lowercased text is matched, and
    // unrecognised text yields the default.
    prim.booleanOrNull?.let { return it }
    return when (prim.contentOrNull?.trim()?.lowercase()) {
        "1", "true", "yes", "on" -> true
        "0", "false", "no", "off" -> false
        else -> default
    }
}

private fun JsonObject.intVal(vararg keys: String): Int {
    for (k in keys) {
        val prim = this[k] as? JsonPrimitive ?: continue
        val n = prim.intOrNull ?: prim.contentOrNull?.trim()?.toIntOrNull()
        // Zero and negatives count as absent and the next key is tried, so 0 means no usable
        // value.
        if (n != null && n > 0) return n
    }
    return 0
}

private fun JsonObject.toCloudRouter(fallbackGw: String): CloudRouter {
    val dnat = obj("remote") ?: obj("dnat") ?: obj("ports") ?: obj("remote_ports")
    // Top-level keys first; the nested port object may also use the short key.
    fun port(k: String, vararg alt: String): Int {
        // If top-level remote_api_port is 8729, that wins over anything nested. Only the nested
        // lookup also tries the short key, for example "api", and 0 results when there is no
        // nested object.
        val direct = intVal(*alt)
        if (direct > 0) return direct
        return dnat?.intVal(*alt, k) ?: 0
    }

    return CloudRouter(
        id = str("id", "router_id"),
        name = str("name", "router_name", "identity"),
        localHost = str("local_host", "localHost", "lan_host", "address", "lan"),
        gatewayHost = preferredGatewayHost().ifBlank { fallbackGw },
        tunnelIp = str("tunnel_ip", "tunnelIp", "wg_ip", "wireguard_ip"),
        hasTunnel = (bool("has_tunnel") || bool("hasTunnel") || str("tunnel_ip", "tunnelIp", "wg_ip", "wireguard_ip").isNotBlank()),
        online = bool("online"),
        remoteApiPort = port(
            "api",
            "remote_api_port",
            "remoteApiPort",
            "public_api_port",
            "dnat_api_port",
            "vpn_api_port",
        ),
        remoteWinboxPort = port(
            "winbox",
            "remote_winbox_port",
            "remoteWinboxPort",
            "public_winbox_port",
            "dnat_winbox_port",
            "vpn_winbox_port",
        ),
        remoteSshPort = port(
            "ssh",
            "remote_ssh_port",
            "remoteSshPort",
            "public_ssh_port",
            "dnat_ssh_port",
            "vpn_ssh_port",
        ),
        remoteWebPort = port(
            "web",
            "remote_web_port",
            "remoteWebPort",
            "public_web_port",
            "dnat_web_port",
            "vpn_web_port",
        ),
    )
}

/**
 * Client HTTP de la console cloud ObteLin (compte, abonnement, sauvegarde, mises a jour).
 *
 * Auth : `Authorization: Bearer <prefs.cloudToken>`.
 * Toutes les URLs sont prefixees par `AppPreferences.cloudBaseUrl`.
 *
 * Gestion d'erreur (chaque appel rend un [Result]) :
 *  - HTTP 401        -> [CloudAuthException] (le token stocke est efface).
 *  - code "verify_required" (ou `needsVerification` a la connexion) -> [CloudVerifyRequiredException].
 *  - autre non-2xx   -> [IllegalStateException] avec le champ `error` du JSON si dispo.
 *  - hors-ligne      -> [CloudUnreachableException].
 */
class ObteLinApiClient(
    private val prefs: AppPreferences,
    private val http: HttpClient = defaultClient(),
    private val json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
        explicitNulls = false
    },
) {
    /** Vrai si un token de session console est stocke. */
    val isLoggedIn: Boolean
        get() = !prefs.cloudToken.isNullOrBlank()

    /** Reprend le token d'un compte enregistre (changement rapide de compte). */
    fun adoptToken(token: String) {
        prefs.cloudToken = token
    }

    private fun url(path: String): String = prefs.cloudBaseUrl.trimEnd('/') + path

    private fun HttpRequestBuilder.bearer() {
        prefs.cloudToken?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    private fun HttpRequestBuilder.jsonBody(body: String) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Lit le corps en texte. Sur non-2xx, decode [ApiError] pour un message propre et leve
     * [CloudAuthException] / [CloudVerifyRequiredException] / [IllegalStateException].
     */
    private suspend fun HttpResponse.requireText(): String {
        val text = bodyAsText()
        if (status.isSuccess()) return text
        val err = runCatching { json.decodeFromString(ApiError.serializer(), text) }.getOrNull()
        val msg = err?.error?.takeIf { it.isNotBlank() }
        if (status == HttpStatusCode.Unauthorized) {
            prefs.cloudToken = null
            throw CloudAuthException(msg ?: "Session expiree")
        }
        if (err?.code == VERIFY_REQUIRED) {
            throw CloudVerifyRequiredException(err.email, msg ?: "Adresse e-mail a verifier")
        }
        error(msg ?: "Erreur serveur ($status)")
    }

    /** Convertit toute exception non applicative en [CloudUnreachableException]. */
    private inline fun <T> apiCall(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: CloudAuthException) {
            Result.failure(e)
        } catch (e: CloudVerifyRequiredException) {
            Result.failure(e)
        } catch (e: IllegalStateException) {
            Result.failure(e)
        } catch (e: IllegalArgumentException) {
            Result.failure(e)
        } catch (e: Throwable) {
            Result.failure(CloudUnreachableException(e.message ?: UNREACHABLE, e))
        }

    /** Stocke le token d'une connexion reussie ; une verification en attente devient un echec. */
    private fun AuthResponse.accept(fallbackEmail: String): AuthResponse {
        if (needsVerification) {
            throw CloudVerifyRequiredException(email.ifBlank { fallbackEmail }, "Adresse e-mail a verifier")
        }
        if (token.isNotBlank()) prefs.cloudToken = token
        return this
    }

    // ----- Compte : /api/auth -----

    /** `POST /api/auth/google` : echange un ID token Google contre une session. */
    suspend fun loginGoogle(idToken: String, device: String): Result<AuthResponse> = apiCall {
        val body = json.encodeToString(GoogleLoginRequest.serializer(), GoogleLoginRequest(idToken, device))
        val text = http.post(url("/api/auth/google")) { jsonBody(body) }.requireText()
        json.decodeFromString(AuthResponse.serializer(), text).accept("")
    }

    /** `POST /api/auth/login` : connexion par e-mail et mot de passe ; une adresse a verifier echoue en [CloudVerifyRequiredException]. */
    suspend fun loginEmail(email: String, password: String, device: String): Result<AuthResponse> = apiCall {
        val body = json.encodeToString(EmailLoginRequest.serializer(), EmailLoginRequest(email, password, device))
        val text = http.post(url("/api/auth/login")) { jsonBody(body) }.requireText()
        json.decodeFromString(AuthResponse.serializer(), text).accept(email)
    }

    /** `POST /api/auth/verify-email` : confirme le code recu et ouvre la session. */
    suspend fun verifyEmail(email: String, code: String, device: String): Result<AuthResponse> = apiCall {
        val body = json.encodeToString(VerifyEmailRequest.serializer(), VerifyEmailRequest(email, code, device))
        val text = http.post(url("/api/auth/verify-email")) { jsonBody(body) }.requireText()
        json.decodeFromString(AuthResponse.serializer(), text).accept(email)
    }

    /** `POST /api/auth/resend-verification` : renvoie le code de verification. */
    suspend fun resendVerification(email: String): Result<SimpleOk> = apiCall {
        val body = json.encodeToString(ForgotRequest.serializer(), ForgotRequest(email))
        val text = http.post(url("/api/auth/resend-verification")) { jsonBody(body) }.requireText()
        json.decodeFromString(SimpleOk.serializer(), text)
    }

    /** `GET /api/auth/me` : utilisateur et abonnement de la session courante. */
    suspend fun me(): Result<MeResponse> = apiCall {
        val text = http.get(url("/api/auth/me")) { bearer() }.requireText()
        json.decodeFromString(MeResponse.serializer(), text)
    }

    /** `POST /api/auth/logout` ; le token local est efface dans tous les cas. */
    suspend fun logout(): Result<SimpleOk> =
        try {
            apiCall {
                val text = http.post(url("/api/auth/logout")) { bearer() }.requireText()
                json.decodeFromString(SimpleOk.serializer(), text)
            }
        } finally {
            prefs.cloudToken = null
        }

    /** `POST /api/auth/logout-all` : ferme toutes les sessions du compte ; le token local est efface. */
    suspend fun logoutEverywhere(): Result<SimpleOk> =
        try {
            apiCall {
                val text = http.post(url("/api/auth/logout-all")) { bearer() }.requireText()
                json.decodeFromString(SimpleOk.serializer(), text)
            }
        } finally {
            prefs.cloudToken = null
        }

    // ----- Abonnement : /api/billing -----

    /** `GET /api/billing/status`. */
    suspend fun billingStatus(): Result<BillingStatus> = apiCall {
        val text = http.get(url("/api/billing/status")) { bearer() }.requireText()
        json.decodeFromString(BillingStatus.serializer(), text)
    }

    /** `POST /api/billing/trial` : demarre l'essai gratuit. */
    suspend fun startTrial(): Result<BillingStatus> = apiCall {
        val text = http.post(url("/api/billing/trial")) { bearer() }.requireText()
        json.decodeFromString(BillingStatus.serializer(), text)
    }

    /** `POST /api/billing/redeem` : active un code d'activation. */
    suspend fun redeemActivationCode(code: String): Result<BillingStatus> = apiCall {
        val body = json.encodeToString(RedeemRequest.serializer(), RedeemRequest(code))
        val text = http.post(url("/api/billing/redeem")) { bearer(); jsonBody(body) }.requireText()
        json.decodeFromString(BillingStatus.serializer(), text)
    }

    /** `POST /api/billing/checkout` : enregistre une demande de paiement du plan et rend ce qu'il faut payer. */
    suspend fun checkout(planCode: String, months: Int, currency: String, gateway: String = ""): Result<CheckoutResponse> = apiCall {
        val body = json.encodeToString(CheckoutRequest.serializer(), CheckoutRequest(planCode, months, currency, gateway))
        val text = http.post(url("/api/billing/checkout")) { bearer(); jsonBody(body) }.requireText()
        json.decodeFromString(CheckoutResponse.serializer(), text)
    }

    /** `POST /api/billing/manual-activation` : demande une activation manuelle du plan. */
    suspend fun requestManualActivation(planCode: String, months: Int): Result<CheckoutResponse> = apiCall {
        val body = json.encodeToString(CheckoutRequest.serializer(), CheckoutRequest(planCode, months, currency = ""))
        val text = http.post(url("/api/billing/manual-activation")) { bearer(); jsonBody(body) }.requireText()
        json.decodeFromString(CheckoutResponse.serializer(), text)
    }

    /** `GET /api/billing/payment-status?txn=` : etat d'un paiement en cours. */
    suspend fun paymentStatus(transactionId: String): Result<PaymentStatus> = apiCall {
        val text = http.get(url("/api/billing/payment-status")) {
            bearer()
            parameter("txn", transactionId)
        }.requireText()
        json.decodeFromString(PaymentStatus.serializer(), text)
    }

    /** `GET /api/billing/invoices`. */
    suspend fun invoices(): Result<List<Invoice>> = apiCall {
        val text = http.get(url("/api/billing/invoices")) { bearer() }.requireText()
        json.decodeFromString(InvoicesResponse.serializer(), text).invoices
    }

    /** `POST /api/billing/tickets` : achat d'un pack de tickets. */
    suspend fun buyTickets(packId: Int, currency: String): Result<CheckoutResponse> = apiCall {
        val body = json.encodeToString(TicketPackRequest.serializer(), TicketPackRequest(packId, currency))
        val text = http.post(url("/api/billing/tickets")) { bearer(); jsonBody(body) }.requireText()
        json.decodeFromString(CheckoutResponse.serializer(), text)
    }

    // ----- Sauvegarde : /api/backup -----

    /** `POST /api/backup` : envoie la sauvegarde de l'appareil. */
    internal suspend fun pushBackup(payload: String, deviceId: String, version: Int): Result<BackupPushResponse> = apiCall {
        val body = json.encodeToString(BackupPushRequest.serializer(), BackupPushRequest(payload, deviceId, version))
        val text = http.post(url("/api/backup")) { bearer(); jsonBody(body) }.requireText()
        json.decodeFromString(BackupPushResponse.serializer(), text)
    }

    /** `GET /api/backup` : derniere sauvegarde du compte. */
    suspend fun pullBackup(): Result<BackupPullResponse> = apiCall {
        val text = http.get(url("/api/backup")) { bearer() }.requireText()
        json.decodeFromString(BackupPullResponse.serializer(), text)
    }

    // ----- Serveur VPS : /api/vps -----

    /** `POST /api/vps/bridge-token` : jeton d'acces au serveur VPS du compte, avec son adresse. */
    suspend fun vpsBridgeToken(): Result<VpsBridgeTokenResponse> = apiCall {
        val text = http.post(url("/api/vps/bridge-token")) { bearer() }.requireText()
        json.decodeFromString(VpsBridgeTokenResponse.serializer(), text)
    }

    // ----- Application : /api/app -----

    /** `POST /api/app/ping` : signale cette installation ; la reponse est ignoree. */
    suspend fun appPing(request: AppPingRequest): Result<Unit> = apiCall {
        val body = json.encodeToString(AppPingRequest.serializer(), request)
        http.post(url("/api/app/ping")) { bearer(); jsonBody(body) }.requireText()
        Unit
    }

    /** `GET /api/app/config` : reglages publics de l'application (client Google, support). */
    suspend fun appConfig(): Result<AppConfig> = apiCall {
        val text = http.get(url("/api/app/config")).requireText()
        json.decodeFromString(AppConfig.serializer(), text)
    }

    /** `GET /api/app/version` : derniere version publiee de l'application. */
    suspend fun latestAppVersion(): Result<AppVersionInfo> = apiCall {
        val text = http.get(url("/api/app/version")) { bearer() }.requireText()
        json.decodeFromString(AppVersionInfo.serializer(), text)
    }

    companion object {
        /** [ApiError.code] indiquant une adresse e-mail a verifier. */
        const val VERIFY_REQUIRED = "verify_required"
        private const val UNREACHABLE = "Connexion au serveur impossible."

        fun defaultClient(): HttpClient = HttpClient(Android) {
            // Status codes are checked by requireText.
            expectSuccess = false
            install(HttpTimeout) {
                requestTimeoutMillis = 15_000
                connectTimeoutMillis = 10_000
                socketTimeoutMillis = 15_000
            }
        }
    }
}
