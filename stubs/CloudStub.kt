/*
 * Stand-in for the product's cloud console API (/api/auth, /api/billing, /api/backup, /api/app,
 * /api/vps) and for the account's VPS API (under /vps, the apiUrl of the bridge token), used by
 * tests and the start command; not part of the app. JDK HTTP server on 127.0.0.1, JSON in the
 * shapes ObteLinApiClient and JpVpsApiClient decode, state in memory. Google sign-in takes only
 * the stand-in id token `test:<email>`; unknown bearers get 401. No plan is ever active unless a
 * test calls setPaid. The VPS counts each account's tickets of the month against its plan's quota,
 * and keeps the account's routers with their enrollment and tunnels (VpsRouters).
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put

class CloudStub(var latestVersionCode: Long = 0, var latestVersionName: String = "", var apkUrl: String = "") {
    private class Plan(val code: String, val name: String, val priceUsd: Double, val maxRouters: Int, val ticketsPerMonth: Int)
    private class Paid(val plan: Plan, val expiresAt: Long)

    private val plans = listOf(Plan("starter", "Starter", 5.0, 1, 300), Plan("pro", "Pro", 15.0, 5, 2000))
    private val packs = mapOf(1 to (100 to 2.0), 2 to (500 to 8.0))
    private val random = SecureRandom()
    private val users = LinkedHashMap<String, String>() // email -> id
    private val tokens = HashMap<String, String>() // token -> email
    private val codes = HashMap<String, String>()
    private val paid = HashMap<String, Paid>()
    private val pending = HashMap<String, String>() // email -> requested plan
    private val payments = HashMap<String, Pair<String, String>>() // txn -> email, what
    private val invoices = HashMap<String, MutableList<JsonObject>>()
    private val backups = HashMap<String, JsonObject>()
    private val bridgeTokens = HashMap<String, String>() // bridge token -> email
    private val vpsTokens = HashMap<String, String>() // VPS API token -> email
    private val ticketsUsed = HashMap<Pair<String, String>, Int>() // (email, month) -> tickets reserved
    val pings = LinkedHashMap<String, JsonObject>()
    /** How many requests it has answered. */
    @Volatile var requests = 0
        private set
    private var server: HttpServer? = null
    /** The account's routers on the VPS, their enrollment and remote access (VpsRouters). */
    val vpsRouters = VpsRouters { "$baseUrl/vps" }

    val port: Int get() = server?.address?.port ?: -1
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Tests only: gives [email] the plan [planCode] for [days] days (null removes it) and an invoice. */
    @Synchronized
    fun setPaid(email: String, planCode: String?, days: Int = 30) {
        val plan = plans.firstOrNull { it.code == planCode }
        if (plan == null) { paid -= email; return }
        val now = System.currentTimeMillis()
        paid[email] = Paid(plan, now + days * 86_400_000L)
        pending -= email
        invoices.getOrPut(email) { ArrayList() } += buildJsonObject {
            put("ref", hex(6)); put("planName", plan.name); put("amount", Math.round(plan.priceUsd * days / 30).toInt())
            put("currency", "USD"); put("months", (days + 29) / 30); put("method", "manual"); put("createdAtEpochMs", now)
        }
    }

    /** The code sent by resend-verification, as the user would read it in the e-mail. */
    @Synchronized
    fun verificationCode(email: String): String? = codes[email]

    fun start(port: Int = 0): CloudStub {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) { runCatching { ex.sendResponseHeaders(500, -1) } } finally { ex.close() }
        }
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0); vpsRouters.stop() }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun handle(ex: HttpExchange) {
        if (ex.requestURI.path.startsWith("/vps/enroll/") || ex.requestURI.path.startsWith("/sra_")) return tunnelSide(ex)
        val body = ex.requestBody.readBytes().decodeToString()
        val req = runCatching { Json.parseToJsonElement(body) as JsonObject }.getOrDefault(JsonObject(emptyMap()))
        fun str(k: String) = (req[k] as? JsonPrimitive)?.contentOrNull.orEmpty()
        fun num(k: String) = (req[k] as? JsonPrimitive)?.intOrNull
        val route = ex.requestMethod + " " + ex.requestURI.path
        requests++
        val (code, reply) = synchronized(this) {
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val email = tokens[bearer]
            when {
                route == "POST /api/auth/google" -> {
                    val e = str("idToken").removePrefix("test:")
                    if (!str("idToken").startsWith("test:") || !e.contains('@')) 401 to err("Jeton Google invalide")
                    else 200 to signIn(e)
                }
                route == "POST /api/auth/resend-verification" -> {
                    codes[str("email")] = (100000 + random.nextInt(900000)).toString()
                    200 to ok()
                }
                route == "POST /api/auth/verify-email" ->
                    if (str("code").isNotEmpty() && codes[str("email")] == str("code")) { codes -= str("email"); 200 to signIn(str("email")) }
                    else 400 to err("Code de verification invalide")
                route == "POST /api/app/ping" -> {
                    pings[str("install_id")] = req
                    200 to ok()
                }
                route == "GET /api/app/version" -> 200 to buildJsonObject {
                    put("version_code", latestVersionCode); put("version_name", latestVersionName); put("apk_url", apkUrl)
                }
                ex.requestURI.path.startsWith("/vps/") ->
                    vps(route.replaceFirst("/vps/", "/"), vpsTokens[bearer], ::str, ::num)
                email == null -> 401 to err("Session expiree")
                route == "POST /api/vps/bridge-token" -> {
                    val token = hex(16)
                    bridgeTokens[token] = email
                    200 to buildJsonObject {
                        put("bridgeToken", token); put("expiresInSeconds", 300); put("apiUrl", "$baseUrl/vps"); put("edgeUrl", "")
                    }
                }
                route == "GET /api/auth/me" -> 200 to buildJsonObject { put("user", user(email)); put("subscription", subscription(email)) }
                route == "POST /api/auth/logout" -> { tokens -= bearer!!; 200 to ok() }
                route == "POST /api/auth/logout-all" -> { tokens.values.removeAll { it == email }; 200 to ok() }
                route == "GET /api/billing/status" -> 200 to status(email)
                route == "POST /api/billing/trial" -> 403 to err("Essai gratuit indisponible")
                route == "POST /api/billing/redeem" -> 400 to err("Code d'activation invalide")
                route == "POST /api/billing/manual-activation" -> {
                    val plan = plans.firstOrNull { it.code == str("planCode") }
                    val months = num("months") ?: 1
                    if (plan == null) 400 to err("Plan inconnu")
                    else { pending[email] = plan.name; 200 to checkout(email, plan.name, plan.priceUsd * months, "USD") }
                }
                route == "POST /api/billing/tickets" -> {
                    val pack = packs[num("packId")]
                    val cdf = str("currency") == "CDF"
                    if (pack == null) 400 to err("Pack inconnu")
                    else 200 to checkout(email, "${pack.first} tickets", if (cdf) pack.second * 2800 else pack.second, if (cdf) "CDF" else "USD")
                }
                route == "GET /api/billing/payment-status" -> {
                    val txn = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("txn=") }?.substring(4)
                    val p = payments[txn]
                    if (p?.first != email) 404 to err("Transaction inconnue")
                    else 200 to buildJsonObject { put("status", "pending"); put("active", false); put("planName", p.second) }
                }
                route == "GET /api/billing/invoices" -> 200 to buildJsonObject {
                    put("invoices", buildJsonArray { invoices[email].orEmpty().forEach { add(it) } })
                }
                route == "POST /api/backup" -> {
                    val now = System.currentTimeMillis()
                    backups[email] = buildJsonObject {
                        put("payload", str("payload")); put("version", num("version") ?: 0)
                        put("deviceId", str("deviceId")); put("updatedAtEpochMs", now)
                    }
                    200 to JsonObject(backups.getValue(email) - "payload" - "deviceId" + ("ok" to JsonPrimitive(true)))
                }
                route == "GET /api/backup" -> 200 to (backups[email]?.let { JsonObject(it - "deviceId") } ?: buildJsonObject { put("version", 0) })
                else -> 404 to err("Route inconnue")
            }
        }
        val bytes = reply.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** The VPS API: [route] is "METHOD /path" below /vps; [email] is the account of the VPS token, if any. */
    private fun vps(route: String, email: String?, str: (String) -> String, num: (String) -> Int?): Pair<Int, JsonElement> {
        if (route == "POST /auth/bridge") {
            val owner = bridgeTokens.remove(str("bridgeToken")) ?: return 401 to err("Jeton de pont invalide")
            val token = hex(24)
            vpsTokens[token] = owner
            return 200 to buildJsonObject {
                put("token", token)
                put("client", buildJsonObject { put("id", users.keys.indexOf(owner) + 1); put("email", owner); put("role", "client") })
            }
        }
        if (email == null) return 401 to err("Session VPS expiree")
        vpsRouters.handle(route, email, str)?.let { return it }
        val month = java.time.YearMonth.now(java.time.ZoneOffset.UTC)
        val key = email to month.toString()
        val p = paid[email]?.takeIf { it.expiresAt > System.currentTimeMillis() }
        val limit = p?.plan?.ticketsPerMonth ?: 0
        fun quota(granted: Int) = buildJsonObject {
            val used = ticketsUsed[key] ?: 0
            put("month", month.toString()); put("used", used); put("limit", limit); put("unlimited", false)
            put("remaining", limit - used); put("monthRemaining", limit - used); put("granted", granted); put("credits", 0)
            put("resetsAt", month.plusMonths(1).atDay(1).toString())
        }
        return when (route) {
            "GET /quota/tickets" -> 200 to quota(0)
            "POST /quota/tickets/reserve" -> {
                val count = num("count") ?: 0
                if (count <= 0) return 400 to err("Nombre de tickets invalide")
                val granted = minOf(count, limit - (ticketsUsed[key] ?: 0)).coerceAtLeast(0)
                ticketsUsed[key] = (ticketsUsed[key] ?: 0) + granted
                200 to quota(granted)
            }
            "POST /quota/tickets/release" -> {
                ticketsUsed[key] = ((ticketsUsed[key] ?: 0) - (num("count") ?: 0)).coerceAtLeast(0)
                200 to quota(0)
            }
            else -> 404 to err("Route introuvable")
        }
    }

    /** What routers fetch without an account token: an enrollment script, or an SSTP connection. */
    private fun tunnelSide(ex: HttpExchange) {
        requests++
        val script = if (ex.requestURI.path.startsWith("/sra_")) null else vpsRouters.script(ex.requestURI.path.removePrefix("/vps"), ex.requestURI.query)
        val code = if (ex.requestURI.path.startsWith("/sra_")) vpsRouters.sstp(ex.requestURI.query, ex.remoteAddress.address.hostAddress)
            else if (script == null) 404 else 200
        val bytes = script.orEmpty().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun ok() = buildJsonObject { put("ok", true) }
    private fun err(message: String) = buildJsonObject { put("error", message) }

    private fun user(email: String) = buildJsonObject {
        put("id", users.getOrPut(email) { "u${users.size + 1}" }); put("email", email)
        put("role", "user"); put("displayName", email.substringBefore('@'))
    }

    private fun signIn(email: String): JsonElement {
        val token = hex(24)
        tokens[token] = email
        return buildJsonObject {
            put("token", token); put("user", user(email)); put("subscription", subscription(email))
            put("needsVerification", false); put("email", email); put("ok", true)
        }
    }

    private fun subscription(email: String): JsonObject {
        val p = paid[email]
        val active = p != null && p.expiresAt > System.currentTimeMillis()
        return buildJsonObject {
            put("plan", p?.plan?.code ?: "none"); put("planName", p?.plan?.name.orEmpty()); put("active", active)
            if (p != null) { put("provider", "manual"); put("expiresAtEpochMs", p.expiresAt) }
            put("maxRouters", if (active) p!!.plan.maxRouters else 0)
            put("status", if (active) "active" else if (p != null) "expired" else "none")
            put("pendingPlanName", pending[email].orEmpty()); put("lapsed", p != null && !active)
        }
    }

    private fun status(email: String) = JsonObject(subscription(email) + mapOf(
        "plans" to buildJsonArray {
            plans.forEachIndexed { i, p ->
                add(buildJsonObject {
                    put("code", p.code); put("name", p.name); put("priceMonth", p.priceUsd); put("priceUsd", p.priceUsd)
                    put("priceCdf", p.priceUsd * 2800); put("maxRouters", p.maxRouters); put("sortOrder", i); put("durationDays", 30)
                })
            }
        },
        "config" to buildJsonObject {
            put("trialEnabled", false); put("enforceQuota", true); put("defaultGateway", "manual")
            put("gateways", buildJsonArray { add(JsonPrimitive("manual")) })
        },
    ))

    private fun checkout(email: String, what: String, amount: Double, currency: String): JsonObject {
        val txn = hex(8)
        payments[txn] = email to what
        return buildJsonObject {
            put("transaction_id", txn); put("amount", Math.round(amount).toInt()); put("currency", currency)
            put("gateway", "manual"); put("pending", true); put("message", "Demande enregistree : $what")
        }
    }

    companion object {
        /** Manual use: `CloudStub [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val stub = CloudStub().start(args.getOrNull(0)?.toInt() ?: 8080)
            println("Cloud console stand-in on ${stub.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
