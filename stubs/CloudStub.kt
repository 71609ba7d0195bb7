/*
 * Stand-in for the product's cloud console API (/api/auth, /api/billing, /api/backup, /api/app,
 * /api/vps) and for the account's VPS API (under /vps, the apiUrl of the bridge token), used by
 * tests and the start command; not part of the app. JDK HTTP server on 127.0.0.1, JSON in the
 * shapes ObteLinApiClient and JpVpsApiClient decode, state in memory. Google sign-in takes only
 * the stand-in id token `test:<email>`; unknown bearers get 401. E-mail sign-in: the first sign-in
 * of an address registers it and sends a code (read by tests through verificationCode); the
 * address is verified by that code. No plan is ever active unless a test calls setPaid: the trial
 * and activation codes are refused, a checkout is only recorded with what to pay. The VPS counts
 * each account's tickets of the month against its plan's quota, keeps the account's routers with
 * their enrollment and tunnels (VpsRouters), their shares and ownership transfers, and the roaming
 * tickets, the routers with roaming on and the sessions that roaming routers report
 * (reportRoamingLogin). The app's newest version is offered when latestVersionCode is set; its
 * package is served at /downloads/app.apk from apk.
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

class CloudStub(var latestVersionCode: Long = 0, var latestVersionName: String = "", var apk: ByteArray? = null) {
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
    private class Login(var password: String, var verified: Boolean)
    private val logins = HashMap<String, Login>() // e-mail sign-in accounts
    private val trialRefused = HashSet<String>()
    private val clients = LinkedHashMap<String, Int>() // email -> VPS client id
    private class Share(val routerId: Int, val email: String, val role: String, val expiresAt: String?)
    private class Transfer(val id: Int, val routerId: Int, val from: String, val to: String, val note: String, var status: String, val createdAt: String, val expiresAt: Long)
    private class RoamingVoucher(val id: Int, val owner: String, val code: String, val password: String, val profile: JsonObject, var disabled: Boolean = false) {
        var firstUsedAt: String? = null
        var lastRouterId: Int? = null
    }
    private class RoamingSession(val owner: String, val code: String, val routerId: Int, val routerName: String, val mac: String, val ip: String, val startedAt: String)
    private val shares = ArrayList<Share>()
    private val transfers = LinkedHashMap<Int, Transfer>()
    private val roamingOn = HashSet<Int>() // routers with roaming on
    private val roamingVouchers = LinkedHashMap<Int, RoamingVoucher>()
    private val roamingSessions = ArrayList<RoamingSession>()
    private var nextId = 1
    val pings = LinkedHashMap<String, JsonObject>()
    /** How many requests it has answered. */
    @Volatile var requests = 0
        private set
    private var server: HttpServer? = null
    /** The account's routers on the VPS, their enrollment and remote access (VpsRouters). */
    val vpsRouters = VpsRouters { "$baseUrl/vps" }
    /** The LAN devices published behind the account's routers (VpsDevices). */
    val vpsDevices = VpsDevices()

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

    /** The plan [email] asked to pay for and has not paid yet, if any. */
    @Synchronized
    fun pendingPlan(email: String): String? = pending[email]

    /** The account routers as the VPS knows them: id to (name, owner). */
    fun accountRouters(): Map<Int, Pair<String, String>> = vpsRouters.all()

    /** The ownership transfers: id to (router id, from, to, status). */
    @Synchronized
    fun transfers(): Map<Int, List<Any>> = transfers.mapValues { (_, t) -> listOf(t.routerId, t.from, t.to, t.status) }

    /** Who has access to the account router [routerId]: e-mail to role. */
    @Synchronized
    fun shares(routerId: Int): Map<String, String> = shares.filter { it.routerId == routerId }.associate { it.email to it.role }

    /** The account routers with roaming on. */
    @Synchronized
    fun roamingRouterIds(): Set<Int> = roamingOn.filter { vpsRouters.router(it) != null }.toSet()

    /** The app data last backed up by [email]'s account, as the app sent it. */
    @Synchronized
    fun backupPayload(email: String): String? = (backups[email]?.get("payload") as? JsonPrimitive)?.content

    /** The roaming vouchers' codes of [email]'s account. */
    @Synchronized
    fun roamingCodes(email: String): List<String> = roamingVouchers.values.filter { it.owner == email }.map { it.code }

    /**
     * What a roaming router reports when a client logs in with a roaming code (the router asks the
     * VPS): accepted only for a known, enabled code of the router owner's account on a router with
     * roaming on; the session is then listed.
     */
    @Synchronized
    fun reportRoamingLogin(routerId: Int, code: String, mac: String, ip: String): Boolean {
        val (owner, name) = vpsRouters.router(routerId)?.takeIf { routerId in roamingOn } ?: return false
        val voucher = roamingVouchers.values.firstOrNull { it.code == code && it.owner == owner && !it.disabled } ?: return false
        val now = java.time.Instant.now().toString()
        voucher.firstUsedAt = voucher.firstUsedAt ?: now
        voucher.lastRouterId = routerId
        roamingSessions += RoamingSession(owner, code, routerId, name, mac, ip, now)
        return true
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
        val download = apk
        if (route == "GET /downloads/app.apk" && download != null) {
            ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            ex.sendResponseHeaders(200, download.size.toLong())
            ex.responseBody.write(download)
            return
        }
        val (code, reply) = synchronized(this) {
            val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val email = tokens[bearer]
            when {
                route == "POST /api/auth/google" -> {
                    val e = str("idToken").removePrefix("test:")
                    if (!str("idToken").startsWith("test:") || !e.contains('@')) 401 to err("Jeton Google invalide")
                    else 200 to signIn(e)
                }
                route == "POST /api/auth/login" -> {
                    val e = str("email").trim().lowercase()
                    val login = logins[e]
                    when {
                        !e.contains('@') || str("password").length < 6 -> 400 to err("Adresse e-mail ou mot de passe invalide")
                        login == null || !login.verified -> {
                            logins[e] = Login(str("password"), false)
                            sendCode(e)
                            403 to verifyRequired(e)
                        }
                        login.password != str("password") -> 401 to err("Mot de passe incorrect")
                        else -> 200 to signIn(e)
                    }
                }
                route == "POST /api/auth/resend-verification" -> {
                    sendCode(str("email").trim().lowercase())
                    200 to ok()
                }
                route == "POST /api/auth/verify-email" -> {
                    val e = str("email").trim().lowercase()
                    if (str("code").isNotEmpty() && codes[e] == str("code")) {
                        codes -= e
                        logins[e]?.verified = true
                        200 to signIn(e)
                    } else 400 to err("Code de verification invalide")
                }
                route == "GET /api/app/config" -> 200 to buildJsonObject {
                    put("googleWebClientId", "stand-in.apps.googleusercontent.com"); put("supportMessage", "")
                }
                route == "POST /api/app/ping" -> {
                    pings[str("install_id")] = req
                    200 to ok()
                }
                route == "GET /api/app/version" -> 200 to buildJsonObject {
                    put("version_code", latestVersionCode); put("version_name", latestVersionName)
                    apk?.let { bytes ->
                        put("apk_url", "$baseUrl/downloads/app.apk"); put("file_size", bytes.size)
                        put("sha256", java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
                    }
                }
                ex.requestURI.path.startsWith("/vps/") ->
                    vps(route.replaceFirst("/vps/", "/"), vpsTokens[bearer], req, ::str, ::num)
                email == null -> 401 to err("Session expiree")
                route == "POST /api/vps/bridge-token" -> {
                    val token = hex(16)
                    bridgeTokens[token] = email
                    200 to buildJsonObject {
                        put("bridgeToken", token); put("expiresInSeconds", 300); put("apiUrl", "$baseUrl/vps"); put("edgeUrl", "")
                    }
                }
                route == "GET /api/auth/me" -> 200 to buildJsonObject { put("user", user(email)); put("subscription", subscription(email)) }
                // This device leaves the account; its token stays valid (kept for a quick switch back) until logout-all.
                route == "POST /api/auth/logout" -> 200 to ok()
                route == "POST /api/auth/logout-all" -> {
                    tokens.values.removeAll { it == email }; vpsTokens.values.removeAll { it == email }; 200 to ok()
                }
                route == "GET /api/billing/status" -> 200 to status(email)
                route == "POST /api/billing/trial" -> { trialRefused += email; 403 to err("Essai gratuit indisponible pour ce compte") }
                route == "POST /api/billing/redeem" -> 400 to err("Code d'activation invalide")
                route == "POST /api/billing/manual-activation" -> {
                    val plan = plans.firstOrNull { it.code == str("planCode") }
                    val months = num("months") ?: 1
                    if (plan == null) 400 to err("Plan inconnu")
                    else { pending[email] = plan.name; 200 to checkout(email, plan.name, plan.priceUsd * months, "USD") }
                }
                route == "POST /api/billing/checkout" -> {
                    val plan = plans.firstOrNull { it.code == str("planCode") }
                    val months = num("months") ?: 0
                    val cdf = str("currency") == "CDF"
                    if (plan == null || months !in 1..24) 400 to err("Plan ou duree invalide")
                    else {
                        pending[email] = plan.name
                        200 to checkout(email, "${plan.name} × $months mois", plan.priceUsd * months * (if (cdf) 2800 else 1), if (cdf) "CDF" else "USD")
                    }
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
                    else {
                        val sub = subscription(email)
                        val active = (sub["active"] as JsonPrimitive).content == "true"
                        200 to buildJsonObject {
                            put("status", if (active) "paid" else "pending"); put("active", active); put("planName", p.second)
                            sub["expiresAtEpochMs"]?.let { put("expiresAtEpochMs", it) }
                        }
                    }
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
    private fun vps(route: String, email: String?, req: JsonObject, str: (String) -> String, num: (String) -> Int?): Pair<Int, JsonElement> {
        if (route == "POST /auth/bridge") {
            val owner = bridgeTokens.remove(str("bridgeToken")) ?: return 401 to err("Jeton de pont invalide")
            val token = hex(24)
            vpsTokens[token] = owner
            return 200 to buildJsonObject {
                put("token", token)
                put("client", buildJsonObject { put("id", clientId(owner)); put("email", owner); put("role", "client") })
            }
        }
        if (email == null) return 401 to err("Session VPS expiree")
        vpsRouters.handle(route, email, str)?.let { return it }
        val p = paid[email]?.takeIf { it.expiresAt > System.currentTimeMillis() }
        vpsDevices.handle(route, p?.plan?.code, str, num)?.let { return it }
        val month = java.time.YearMonth.now(java.time.ZoneOffset.UTC)
        val key = email to month.toString()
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
            else -> vpsAccount(route, email, req, str, num)
        }
    }

    /** The VPS's routers, sharing, transfers and roaming for the account [email]. */
    private fun vpsAccount(route: String, email: String, req: JsonObject, str: (String) -> String, num: (String) -> Int?): Pair<Int, JsonElement> {
        val parts = route.substringAfter(' ').trim('/').split('/')
        val method = route.substringBefore(' ')
        val now = System.currentTimeMillis()
        /** The id of a router of this account, from a path or body value. */
        fun owned(id: String?) = id?.toIntOrNull()?.takeIf { vpsRouters.router(it)?.first == email }
        fun transfer(t: Transfer) = buildJsonObject {
            put("id", t.id); put("routerId", t.routerId); put("routerName", vpsRouters.router(t.routerId)?.second.orEmpty()); put("note", t.note)
            put("fromName", t.from.substringBefore('@')); put("fromEmail", t.from); put("toEmail", t.to)
            put("status", if (t.status == "pending" && t.expiresAt < now) "expired" else t.status)
            put("createdAt", t.createdAt); put("expiresAt", java.time.Instant.ofEpochMilli(t.expiresAt).toString())
        }
        fun accept(t: Transfer): Boolean {
            if (t.to != email || t.status != "pending" || t.expiresAt < now) return false
            if (vpsRouters.router(t.routerId)?.first != t.from) return false
            vpsRouters.giveTo(t.routerId, email)
            shares.removeAll { it.routerId == t.routerId && it.email == email }
            t.status = "accepted"
            return true
        }
        return when {
            route == "GET /sharing/transfers" -> 200 to buildJsonObject {
                put("incoming", buildJsonArray { transfers.values.filter { it.to == email && it.status == "pending" && it.expiresAt >= now }.forEach { add(transfer(it)) } })
                put("outgoing", buildJsonArray { transfers.values.filter { it.from == email }.forEach { add(transfer(it)) } })
            }
            route == "POST /sharing/transfers" -> {
                val to = str("email").trim().lowercase()
                val ids = (req["routerIds"] as? kotlinx.serialization.json.JsonArray).orEmpty().map { (it as JsonPrimitive).intOrNull }
                val routers = ids.map { owned(it?.toString()) ?: return 403 to err("Routeur introuvable ou pas a vous") }
                if (!to.contains('@') || to == email) return 400 to err("Adresse du destinataire invalide")
                if (routers.isEmpty()) return 400 to err("Aucun routeur choisi")
                val created = routers.map { id ->
                    transfers.values.filter { it.routerId == id && it.status == "pending" }.forEach { it.status = "cancelled" }
                    Transfer(nextId++, id, email, to, str("note"), "pending", java.time.Instant.now().toString(), now + 7 * 86_400_000L)
                        .also { transfers[it.id] = it }
                }
                200 to buildJsonObject {
                    put("transfers", buildJsonArray { created.forEach { add(transfer(it)) } })
                    put("recipientKnown", to in users); put("expiresInDays", 7)
                }
            }
            route == "POST /sharing/transfers/accept-all" -> {
                val pendingIn = transfers.values.filter { it.to == email && it.status == "pending" }
                val (done, failed) = pendingIn.partition { accept(it) }
                200 to buildJsonObject {
                    put("accepted", buildJsonArray { done.forEach { add(transfer(it)) } })
                    put("failed", buildJsonArray { failed.forEach { add(buildJsonObject { put("id", it.id); put("error", "Transfert expire") }) } })
                }
            }
            parts[0] == "sharing" && parts.getOrNull(1) == "transfers" && parts.size == 4 && method == "POST" -> {
                val t = parts[2].toIntOrNull()?.let(transfers::get) ?: return 404 to err("Transfert introuvable")
                when (parts[3]) {
                    "accept" -> if (accept(t)) 200 to ok() else 404 to err("Transfert introuvable ou expire")
                    "decline" -> if (t.to == email && t.status == "pending") { t.status = "declined"; 200 to ok() } else 404 to err("Transfert introuvable")
                    "cancel" -> if (t.from == email && t.status == "pending") { t.status = "cancelled"; 200 to ok() } else 404 to err("Transfert introuvable")
                    else -> 404 to err("Route introuvable")
                }
            }
            parts[0] == "sharing" && parts.getOrNull(1) == "routers" && parts.size >= 4 -> {
                val r = owned(parts[2]) ?: return 404 to err("Routeur introuvable ou pas a vous")
                when {
                    parts[3] == "shares" && parts.size == 4 && method == "GET" -> 200 to buildJsonObject {
                        put("shares", buildJsonArray {
                            shares.filter { it.routerId == r }.forEach { sh ->
                                add(buildJsonObject {
                                    put("clientId", clientId(sh.email)); put("name", sh.email.substringBefore('@')); put("email", sh.email)
                                    put("role", sh.role); sh.expiresAt?.let { put("expiresAt", it) }
                                })
                            }
                        })
                    }
                    parts[3] == "shares" && parts.size == 4 && method == "POST" -> {
                        val to = str("email").trim().lowercase()
                        if (!to.contains('@') || to == email || str("role") !in setOf("operator", "viewer")) return 400 to err("Partage invalide")
                        val days = num("expiresInDays")?.takeIf { it > 0 }
                        shares.removeAll { it.routerId == r && it.email == to }
                        shares += Share(r, to, str("role"), days?.let { java.time.Instant.ofEpochMilli(now + it * 86_400_000L).toString() })
                        200 to ok()
                    }
                    parts[3] == "shares" && parts.size == 5 && method == "DELETE" ->
                        if (shares.removeAll { it.routerId == r && clientId(it.email) == parts[4].toIntOrNull() }) 200 to ok()
                        else 404 to err("Partage introuvable")
                    else -> 404 to err("Route introuvable")
                }
            }
            route == "GET /roaming/routers" -> 200 to buildJsonObject {
                put("routers", buildJsonArray {
                    vpsRouters.all().filterValues { it.second == email }.forEach { (id, r) ->
                        add(buildJsonObject { put("id", id); put("name", r.first); put("online", false); put("roaming", id in roamingOn) })
                    }
                })
            }
            parts[0] == "roaming" && parts.getOrNull(1) == "routers" && parts.size == 4 && method == "POST" -> {
                val r = owned(parts[2]) ?: return 404 to err("Routeur introuvable ou pas a vous")
                when (parts[3]) { "enable" -> roamingOn += r; "disable" -> roamingOn -= r; else -> return 404 to err("Route introuvable") }
                200 to ok()
            }
            route == "GET /roaming/vouchers" -> 200 to buildJsonObject {
                put("vouchers", buildJsonArray {
                    roamingVouchers.values.filter { it.owner == email }.forEach { v ->
                        add(JsonObject(v.profile - "name" + buildJsonObject {
                            put("id", v.id); put("code", v.code); put("password", v.password); put("profile", (v.profile["name"] as? JsonPrimitive)?.content.orEmpty())
                            put("disabled", v.disabled); v.firstUsedAt?.let { put("firstUsedAt", it) }; v.lastRouterId?.let { put("lastRouterId", it) }
                            put("state", if (v.disabled) "disabled" else if (v.firstUsedAt != null) "active" else "new")
                        }))
                    }
                })
            }
            route == "POST /roaming/vouchers/generate" -> {
                val count = num("count") ?: 0
                val length = num("length") ?: 6
                val profile = req["profile"] as? JsonObject ?: return 400 to err("Profil requis")
                if (count !in 1..500 || length !in 4..16) return 400 to err("Nombre ou longueur invalide")
                val alphabet = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
                fun code(): String {
                    while (true) {
                        val c = str("prefix") + (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
                        if (roamingVouchers.values.none { it.code == c }) return c
                    }
                }
                val same = (req["samePassword"] as? JsonPrimitive)?.content != "false"
                val created = (1..count).map {
                    val c = code()
                    RoamingVoucher(nextId++, email, c, if (same) c else hex(3), profile).also { roamingVouchers[it.id] = it }
                }
                200 to buildJsonObject {
                    put("created", buildJsonArray { created.forEach { v -> add(buildJsonObject { put("code", v.code); put("password", v.password) }) } })
                }
            }
            parts[0] == "roaming" && parts.getOrNull(1) == "vouchers" && parts.size in 3..4 -> {
                val v = parts[2].toIntOrNull()?.let(roamingVouchers::get)?.takeIf { it.owner == email } ?: return 404 to err("Ticket introuvable")
                when ("$method ${parts.getOrNull(3)}") {
                    "DELETE null" -> { roamingVouchers -= v.id; roamingSessions.removeAll { it.owner == email && it.code == v.code } }
                    "POST enable" -> v.disabled = false
                    "POST disable" -> v.disabled = true
                    else -> return 404 to err("Route introuvable")
                }
                200 to ok()
            }
            route == "GET /roaming/sessions" -> 200 to buildJsonObject {
                put("sessions", buildJsonArray {
                    roamingSessions.filter { it.owner == email }.forEach { r ->
                        add(buildJsonObject {
                            put("code", r.code); put("routerId", r.routerId); put("routerName", r.routerName); put("mac", r.mac); put("ip", r.ip)
                            put("bytes", 0); put("live", true); put("startedAt", r.startedAt); put("updatedAt", r.startedAt)
                        })
                    }
                })
            }
            else -> 404 to err("Route introuvable")
        }
    }

    private fun clientId(email: String): Int = clients.getOrPut(email) { clients.size + 1 }

    private fun sendCode(email: String) {
        codes[email] = (100000 + random.nextInt(900000)).toString()
    }

    private fun verifyRequired(email: String) = buildJsonObject {
        put("error", "Adresse e-mail a verifier : saisissez le code recu par e-mail"); put("code", "verify_required"); put("email", email)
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
            put("trialEnabled", true); put("trialUsed", email in trialRefused); put("trialDurationMinutes", 10 * 24 * 60)
            put("enforceQuota", true); put("defaultGateway", "manual"); put("defaultCurrency", "USD")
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
