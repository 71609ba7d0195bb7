/*
 * Wraps the RouterOS REST API over a single Ktor HttpClient that is built per router and held in
 * mutable state. connect() must run before any request helper; the helpers reach the client
 * through requireClient(), which fails otherwise. Read helpers turn JSON responses into lists of
 * string maps, and write helpers send JSON bodies and turn non-success statuses into exceptions. A
 * companion factory builds the default client with basic auth, lenient JSON and the router's base
 * URL.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.NetInterface
import com.obtelin.ticket.domain.model.PingStats
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterService
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.domain.model.Ticket
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.providers.BasicAuthCredentials
import io.ktor.client.plugins.auth.providers.basic
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

// Client for the RouterOS REST API: connection handling and HTTP request helpers.
/**
 * Client for the RouterOS REST API: row and command operations, plus the
 * HTTP client factory and a duration formatter.
 */
class RouterOsClient(
    private val httpClientFactory: (RouterConfig) -> HttpClient = { defaultHttpClient(it) },
) : MikrotikClient {

    /**
     * router and client are set and cleared together by connect() and disconnect().
     *
     * Target router settings; while this is null, testConnection skips both identity checks and
     * returns whatever the device reports.
     */
    private var router: RouterConfig? = null
    private var client: HttpClient? = null

    override fun connect(router: RouterConfig) {
        // Keeps the open client when the new config targets the same connection as the current
        // one, so repeated connect() calls do not rebuild it.
        if (this.router?.sameConnectionTarget(router) == true && client != null) return
        // The previous client is closed before it is replaced.
        client?.close()
        this.router = router
        client = httpClientFactory(router)
    }

    override fun disconnect() {
        client?.close()
        client = null
        this.router = null
    }

    /**
     * Throws IllegalStateException when connect() has not run or disconnect() has cleared the
     * client.
     */
    private fun requireClient(): HttpClient = checkNotNull(client) { "Router not connected. Call connect() first." }

    /**
     * Primitive values keep their text content, while JSON null, nested objects and arrays become
     * empty strings; a non-object element yields an empty map.
     */
    private fun JsonElement.asRow(): Map<String, String> = when (this) {
        is JsonObject -> mapValues { (_, value) -> (value as? JsonPrimitive)?.contentOrNull.orEmpty() }
        else -> emptyMap()
    }

    private suspend fun getRows(path: String): List<Map<String, String>> {
        val response = requireClient().get(path)
        check(response.status.isSuccess()) { "$path get: ${response.status} ${response.bodyAsText()}" }
        val element = response.body<JsonElement>()
        // A JSON array gives one row per element, a single object gives a one-row list, and any
        // other element gives an empty list.
        return when (element) {
            is JsonArray -> element.map { it.asRow() }
            is JsonObject -> listOf(element.asRow())
            else -> emptyList()
        }
    }

    private suspend fun putAdd(path: String, payload: JsonObject?) {
        val response =
            requireClient().put(path) {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        // The client does not throw on error statuses, so the status is checked here and the
        // response text goes into the message.
        if (!response.status.isSuccess()) {
            throw IllegalStateException("$path add: ${response.status} ${response.bodyAsText()}")
        }
    }

    private suspend fun patchSet(
        path: String,
        id: String,
        payload: JsonObject?,
    ) {
        val response =
            requireClient().patch("$path/$id") {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("$path set: ${response.status} ${response.bodyAsText()}")
        }
    }

    private suspend fun postSet(
        path: String,
        payload: JsonObject?,
    ) {
        val response =
            requireClient().post("$path/set") {
                contentType(ContentType.Application.Json)
                setBody(payload)
            }
        if (!response.status.isSuccess()) {
            throw IllegalStateException("$path set: ${response.status} ${response.bodyAsText()}")
        }
    }

    private suspend fun deleteId(
        path: String,
        id: String,
    ) {
        val response = requireClient().delete("$path/$id")
        check(response.status.isSuccess()) { "$path remove: ${response.status} ${response.bodyAsText()}" }
    }

    private suspend fun postAction(path: String) {
        val response = requireClient().post(path)
        check(response.status.isSuccess()) { "$path: ${response.status} ${response.bodyAsText()}" }
    }

    /*
     * Talks to a RouterOS device through its REST API using Ktor's HttpClient: it reads the router's
     * identity and creates hotspot profiles and users. Every public method wraps its requests in
     * runCatching, so request errors and identity mismatches come back as a failed Result and are not
     * thrown. When a router config is set, testConnection checks the device's identity against it
     * before reporting success.
     */

    override suspend fun testConnection(): Result<RouterIdentity> = runCatching {
        val identity = readIdentity()
        val router = router
        // The fingerprint comparison takes precedence when the config has one; otherwise the
        // endpoint check runs. Either mismatch throws through error(), and runCatching turns that
        // into a failed Result. The message falls back to the serial number when the identity name
        // is blank.
        if (router != null && router.hasStrongFingerprint() && !router.identityMatches(identity)) {
            error("Autre routeur sur ${router.apiHost()} (${identity.identity.ifBlank { identity.serialNumber }})")
        } else if (router != null && !router.acceptsEndpointIdentity(router.apiHost(), identity)) {
            error("Autre routeur sur ${router.apiHost()} (${identity.identity.ifBlank { identity.serialNumber }})")
        }
        identity
    }

    private suspend fun readIdentity(): RouterIdentity {
        // These two reads are required, so a failing request fails the caller. An empty response
        // only yields an empty map, and the defaults below then apply.
        val res = getRows("/rest/system/resource").firstOrNull().orEmpty()
        val id = getRows("/rest/system/identity").firstOrNull().orEmpty()
        // Routerboard and license data are optional; a failing request yields empty values.
        val rb = runCatching { getRows("/rest/system/routerboard").firstOrNull().orEmpty() }.getOrDefault(emptyMap())
        val lic = runCatching { getRows("/rest/system/license").firstOrNull().orEmpty() }.getOrDefault(emptyMap())
        return RouterIdentity(
            id["name"] ?: "MikroTik",
            res["version"] ?: "unknown",
            res["board-name"],
            rb["serial-number"].orEmpty().trim(),
            lic["system-id"].orEmpty().trim(),
        )
    }

    override suspend fun listHotspotProfiles(): Result<List<HotspotProfileDto>> = runCatching {
        getRows("/rest/ip/hotspot/user/profile")
            .map { row -> HotspotProfileDto(id = row[".id"], name = row["name"]) }
    }

    override suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String> = runCatching {
        // Without a stored profile name, one is derived from the plan id; for example, id
        // "abcdef123456" gives "obtelin-abcdef12".
        val name = plan.routerProfileName ?: "obtelin-${plan.id.take(8)}"
        val payload = buildJsonObject {
            hotspotPlanProfileFields(plan, name).forEach { (k, v) -> put(k, v) }
        }
        // Matching by name lets repeated calls update the existing profile by its .id instead of
        // adding another one; if names are duplicated, the first match is used.
        val existing = getRows("/rest/ip/hotspot/user/profile")
            .firstOrNull { it["name"] == name }
            ?.get(".id")
        if (existing != null) patchSet("/rest/ip/hotspot/user/profile", existing, payload)
        else putAdd("/rest/ip/hotspot/user/profile", payload)
        name
    }

    override suspend fun createHotspotUser(
        ticket: Ticket,
        profileName: String,
        comment: String,
        limitUptime: String?,
        dataLimitBytes: Long?,
        hotspotServer: String,
    ): Result<Unit> = runCatching {
        val payload = buildJsonObject {
            hotspotTicketFields(ticket, profileName, comment, limitUptime.orEmpty(), dataLimitBytes, hotspotServer)
                .forEach { (k, v) -> put(k, v) }
        }
        // Unlike the profile upsert, no lookup runs before this add.
        putAdd("/rest/ip/hotspot/user", payload)
        Unit
    }

    /*
     * Manages a RouterOS router's hotspot users, active sessions and hotspot files, and reads its
     * system status. Each operation runs inside runCatching, so a failed request comes back as a
     * failed Result instead of throwing. Most operations first read rows from a REST path. They then
     * pick a row by a field, and use that row's ".id" in the next call.
     */

    override suspend fun deleteHotspotUser(username: String): Result<Unit> = runCatching {
        // Takes the first row whose name matches; if none matches, userId is null and nothing is
        // deleted, so an unknown username still returns success.
        val userId = getRows("/rest/ip/hotspot/user").firstOrNull { it["name"] == username }?.get(".id")
        userId?.let { deleteId("/rest/ip/hotspot/user", it) }
        Unit
    }

    // Updates the file contents if it already exists on the router, otherwise creates it.
    override suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit> = runCatching {
        // Row names carry the hotspot folder, so relativePath "login.html" is matched against
        // "hotspot/login.html".
        val fileName = "hotspot/$relativePath"
        val file = getRows("/rest/file").firstOrNull { it["name"] == fileName }
        val id = file?.get(".id")
        if (id != null) {
            patchSet("/rest/file", id, buildJsonObject { put("contents", content) })
        } else {
            putAdd("/rest/file", buildJsonObject {
                put("name", fileName)
                put("contents", content)
            })
        }
        Unit
    }

    override suspend fun systemResource(): Result<SystemResource> = runCatching {
        // If a path returns no rows, an empty map is used, so every field falls back to its
        // default rather than failing.
        val resource = getRows("/rest/system/resource").firstOrNull().orEmpty()
        val identity = getRows("/rest/system/identity").firstOrNull().orEmpty()
        SystemResource(
            identity = identity["name"] ?: "MikroTik",
            version = resource["version"].orEmpty(),
            boardName = resource["board-name"].orEmpty(),
            uptime = resource["uptime"].orEmpty(),
            cpuLoadPercent = resource["cpu-load"]?.toIntOrNull() ?: 0,
            freeMemory = resource["free-memory"]?.toLongOrNull() ?: 0L,
            totalMemory = resource["total-memory"]?.toLongOrNull() ?: 0L,
            freeHdd = resource["free-hdd-space"]?.toLongOrNull() ?: 0L,
            totalHdd = resource["total-hdd-space"]?.toLongOrNull() ?: 0L,
        )
    }

    override suspend fun activeUsers(): Result<List<HotspotActiveUser>> = runCatching {
        // Builds one entry per active session; byte counters that are missing or unparsable become
        // 0.
        getRows("/rest/ip/hotspot/active").map {
            HotspotActiveUser(
                id = it[".id"].orEmpty(),
                user = it["user"].orEmpty(),
                address = it["address"].orEmpty(),
                macAddress = it["mac-address"].orEmpty(),
                uptime = it["uptime"].orEmpty(),
                bytesIn = it["bytes-in"]?.toLongOrNull() ?: 0L,
                bytesOut = it["bytes-out"]?.toLongOrNull() ?: 0L,
            )
        }
    }

    override suspend fun removeActiveUser(id: String): Result<Unit> = runCatching {
        // id is the session's ".id", as returned in HotspotActiveUser.id by activeUsers.
        deleteId("/rest/ip/hotspot/active", id)
    }

    /*
     * Maps RouterOS REST resources for hotspot users, interfaces and device discovery into the app's
     * domain models behind the MikrotikClient interface. Each operation wraps its work in runCatching,
     * so any thrown error comes back as a failed Result instead of propagating to the caller.
     */

    override suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> = runCatching {
        getRows("/rest/ip/hotspot/user").map { r ->
            val bytesIn = (r["bytes-in"] ?: "0").toLongOrNull() ?: 0
            // Missing or non-numeric byte counters, here and on the line above, fall back to 0, so
            // one malformed row never fails the whole list.
            val bytesOut = (r["bytes-out"] ?: "0").toLongOrNull() ?: 0
            val uptime = r["uptime"] ?: ""
            // Absent text fields become empty strings, and disabled is true only for the exact
            // string "true".
            HotspotUserInfo(
                id = r[".id"].orEmpty(),
                name = r["name"].orEmpty(),
                profile = r["profile"].orEmpty(),
                disabled = (r["disabled"] ?: "false") == "true",
                comment = r["comment"].orEmpty(),
                uptime = uptime,
                bytesIn = bytesIn,
                bytesOut = bytesOut,
            )
        }
    }

    override suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit> = runCatching {
        patchSet("/rest/ip/hotspot/user", id, buildJsonObject {
            // The flag is sent as the string "true" or "false", the same form the user rows are
            // read back in.
            put("disabled", if (disabled) "true" else "false")
        })
    }

    override suspend fun removeUser(id: String): Result<Unit> = runCatching {
        deleteId("/rest/ip/hotspot/user", id)
    }

    // Each source is optional: a failing query contributes an empty list instead of failing the whole discovery.
    override suspend fun discoverDevices(): Result<List<NetDevice>> = runCatching {
        val neighbors = runCatching { getRows("/rest/ip/neighbor") }.getOrElse { emptyList() }
        val arp = runCatching { getRows("/rest/ip/arp") }.getOrElse { emptyList() }
        val leases = runCatching { getRows("/rest/ip/dhcp-server/lease") }.getOrElse { emptyList() }
        mergeNetDevices(neighbors, arp, leases)
    }

    override suspend fun listInterfaces(): Result<List<NetInterface>> = runCatching {
        // Rows without a name are dropped after mapping, and running and disabled are false when
        // the field is absent.
        getRows("/rest/interface").map { r ->
            NetInterface(
                name = r["name"].orEmpty(),
                type = r["type"].orEmpty(),
                running = r["running"] == "true",
                disabled = r["disabled"] == "true",
            )
        }.filter { it.name.isNotBlank() }
    }

    // Hotspot server listing and the ping and ping statistics calls, which
    // query the RouterOS REST API and map its rows to domain results.

    /**
     * Any exception thrown inside this block becomes a failed Result, so a failed server fetch
     * fails the whole call; only a failed profile fetch is tolerated.
     */
    override suspend fun listHotspotServers(): Result<List<HotspotServer>> = runCatching {
        val servers = getRows("/rest/ip/hotspot")
        // Profiles are optional; if they cannot be loaded the servers are mapped without them.
        val profiles = try {
            getRows("/rest/ip/hotspot/profile")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine is not quietly turned into an
            // empty profile list.
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        mapHotspotServers(servers, profiles)
    }

    /**
     * Turn RouterOS `/ping` results into a received count. RouterOS may return either one
     * object or an array. Rows with a non-blank `time` field count as replies; the highest
     * `received` value is the fallback.
     */
    override suspend fun ping(address: String, count: Int): Result<Int> = runCatching {
        val httpClient = requireClient()
        val response = httpClient.post("/rest/ping") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("address", address)
                // The count goes in the JSON body as a string, so a count of 4 is sent as "4".
                put("count", count.toString())
            })
        }
        check(response.status.isSuccess()) { "/rest/ping: ${response.status} ${response.bodyAsText()}" }
        val body = response.body<JsonElement>()
        // A body that is neither an array nor an object, such as a JSON null, gives no rows, and
        // the result is then 0.
        val rows = when (body) {
            is JsonArray -> body.map { it.asRow() }
            is JsonObject -> listOf(body.asRow())
            else -> emptyList()
        }
        // Example: with three rows, two of which have a time, the result is 2 and any `received`
        // values are ignored.
        val timedReplies = rows.count { !it["time"].isNullOrBlank() }
        // With no timed rows, `received` values of "0" and "3" give 3. Values that are missing or
        // not numbers are skipped, and if none are left the result is 0.
        if (timedReplies > 0) timedReplies else rows.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0
    }

    /**
     * Like [ping] but parses the returned rows into [PingStats].
     */
    override suspend fun pingStats(address: String, count: Int): Result<PingStats> = runCatching {
        // This builds the same request as ping, so any change to the body or path should be made
        // in both places.
        val httpClient = requireClient()
        val response = httpClient.post("/rest/ping") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("address", address)
                put("count", count.toString())
            })
        }
        check(response.status.isSuccess()) { "/rest/ping: ${response.status} ${response.bodyAsText()}" }
        val body = response.body<JsonElement>()
        val rows = when (body) {
            is JsonArray -> body.map { it.asRow() }
            is JsonObject -> listOf(body.asRow())
            else -> emptyList()
        }
        // The address and count that were asked for are passed along with the rows, which may be
        // empty.
        parsePingRows(address, count, rows)
    }

    /*
     * Configures a router over REST paths: clock and NTP, a source-NAT masquerade rule with DNS
     * servers, and a count of active hotspot sessions. Each operation runs its steps in order inside
     * runCatching, so any thrown error becomes a failed Result, and steps already done stay applied.
     */

    override suspend fun setClock(timezone: String, ntpServers: String): Result<Unit> = runCatching {
        // Réglage horaire + activation NTP client.
        runCatching {
            postSet(
                "/rest/system/clock",
                buildJsonObject { put("time-zone-autodetect", "no"); put("time-zone-name", timezone) },
            )
        }.onFailure {
            // Nouvel essai avec le seul fuseau horaire.
            postSet("/rest/system/clock", buildJsonObject { put("time-zone-name", timezone) })
        }
        postSet(
            "/rest/system/ntp/client",
            buildJsonObject { put("enabled", "yes"); put("servers", ntpServers) },
        )
    }

    override suspend fun applyNatDns(wanInterface: String, dnsServers: String): Result<Unit> = runCatching {
        // NAT : on n'ajoute la règle que si elle n'existe pas déjà.
        val nat = runCatching { getRows("/rest/ip/firewall/nat") }.getOrElse { emptyList() }
        val exists = nat.any {
            // A masquerade rule with a blank out-interface covers every interface, so it also
            // counts as present.
            it["action"] == "masquerade" && it["chain"] == "srcnat" &&
                (it["out-interface"] == wanInterface || it["out-interface"].isNullOrBlank())
        }
        if (!exists) {
            putAdd(
                "/rest/ip/firewall/nat",
                buildJsonObject {
                    put("chain", "srcnat")
                    put("action", "masquerade")
                    put("out-interface", wanInterface)
                    put("comment", "NAT sortie Internet (Acme)")
                },
            )
        }
        // DNS is written whether or not the rule was added.
        postSet(
            "/rest/ip/dns",
            buildJsonObject { put("servers", dnsServers); put("allow-remote-requests", "yes") },
        )
    }

    override suspend fun countActiveUsers(): Result<Int> = runCatching {
        getRows("/rest/ip/hotspot/active").size
    }

    /*
     * Configures a hotspot zone on a router in six ordered steps: gateway address, DHCP pool, DHCP
     * server, DHCP network, hotspot profile and hotspot server. Each step reads the existing rows
     * first and only adds or updates what is missing, so running it again is harmless. Later steps
     * refer to the fixed names "pool-obtelin" and "hs-obtelin" created earlier, which is why the order
     * matters.
     */

    override suspend fun provisionHotspot(
        iface: String, gatewayIp: String, poolStart: String, poolEnd: String,
        dnsName: String, hotspotName: String, loginBy: String
    ): Result<List<String>> = runCatching {
        val done = mutableListOf<String>()

        val prefix = gatewayIp.substringBeforeLast('.')
        val cidr = "$prefix.0/24"

        // 1. Adresse du gateway sur l'interface WiFi (idempotent)
        done.provisionHotspotStep("Adresse passerelle $gatewayIp/24 sur $iface") {
            val addrs = getRows("/rest/ip/address")
            if (addrs.none { it["interface"] == iface && (it["address"] ?: "").startsWith("$gatewayIp/") }) {
                putAdd("/rest/ip/address", buildJsonObject {
                    put("address", "$gatewayIp/24"); put("interface", iface); put("comment", "Passerelle zone WiFi (ObteLin)")
                })
            }
        }

        // 2. Pool DHCP
        done.provisionHotspotStep("Pool DHCP $poolStart-$poolEnd") {
            val pools = getRows("/rest/ip/pool")
            val jpcPool = pools.firstOrNull { it["name"] == "pool-obtelin" }
            val poolBody = buildJsonObject { put("name", "pool-obtelin"); put("ranges", "$poolStart-$poolEnd") }
            // An existing pool is patched, so a rerun with new bounds replaces its ranges. A pool
            // row without ".id" is added again instead.
            if (jpcPool?.get(".id") != null) patchSet("/rest/ip/pool", jpcPool[".id"]!!, poolBody) else putAdd("/rest/ip/pool", poolBody)
        }

        // 3. Serveur DHCP
        done.provisionHotspotStep("Serveur DHCP") {
            val servers = getRows("/rest/ip/dhcp-server")
            // A server found by name is left unchanged even if its interface or pool differ.
            if (servers.none { it["name"] == "dhcp-obtelin" }) {
                putAdd("/rest/ip/dhcp-server", buildJsonObject {
                    put("name", "dhcp-obtelin"); put("interface", iface)
                    put("address-pool", "pool-obtelin"); put("lease-time", "1h"); put("disabled", "false")
                })
            }
        }

        // 4. Réseau DHCP
        done.provisionHotspotStep("Reseau DHCP $cidr") {
            val nets = getRows("/rest/ip/dhcp-server/network")
            if (nets.none { it["address"] == cidr }) {
                putAdd("/rest/ip/dhcp-server/network", buildJsonObject {
                    put("address", cidr); put("gateway", gatewayIp); put("dns-server", gatewayIp)
                })
            }
        }

        // 5. Profil hotspot
        done.provisionHotspotStep("Profil hotspot ($loginBy)") {
            val profiles = getRows("/rest/ip/hotspot/profile")
            val jpcProfile = profiles.firstOrNull { it["name"] == "hs-obtelin" }
            val profileBody = buildJsonObject {
                put("name", "hs-obtelin"); put("hotspot-address", gatewayIp)
                put("dns-name", dnsName); put("login-by", loginBy); put("html-directory", "hotspot")
            }
            // The profile is rewritten on every run, so changes to dnsName or loginBy take effect.
            if (jpcProfile?.get(".id") != null) patchSet("/rest/ip/hotspot/profile", jpcProfile[".id"]!!, profileBody)
            else putAdd("/rest/ip/hotspot/profile", profileBody)
        }

        // 6. Serveur hotspot
        done.provisionHotspotStep("Serveur hotspot \"$hotspotName\"") {
            val hotspots = getRows("/rest/ip/hotspot")
            // Matching is by hotspotName only, so an existing server keeps its old interface.
            if (hotspots.none { it["name"] == hotspotName }) {
                putAdd("/rest/ip/hotspot", buildJsonObject {
                    put("name", hotspotName); put("interface", iface)
                    put("address-pool", "pool-obtelin"); put("profile", "hs-obtelin"); put("disabled", "false")
                })
            }
        }

        // Holds one ✓/✗ line per step, all six in step order.
        done
    }

    /*
     * Drives a router through its REST paths, reading rows as string maps and writing changes as JSON
     * objects, and wraps each public operation in runCatching so that failures come back as a failed
     * Result instead of throwing. enableRouterExpiry reads the hotspot profiles, installs the on-login
     * script on the named profile, creates or updates one guard scheduler, and then deletes the
     * per-profile schedulers. The other methods set the router identity and turn service rows into
     * RouterService values.
     */

    /**
     * Exécute une étape du provisionnement et consigne dans la liste son succès ou son échec
     * (avec le message de l'erreur).
     */
    private suspend fun MutableList<String>.provisionHotspotStep(
        name: String, block: suspend () -> Unit,
    ) {
        // Any exception from the step, including a failed request, is caught and recorded, so the
        // steps after it still run.
        runCatching { block() }
            .onSuccess { add("✓ $name") }
            .onFailure { add("✗ $name — ${it.message}") }
    }

    override suspend fun enableRouterExpiry(profileName: String, validity: String,
        price: String, sellingPrice: String, lockUser: Boolean,
        notice: Boolean, retentionDays: Int): Result<Unit> = runCatching {
        val profs = getRows("/rest/ip/hotspot/user/profile")
        val currentProfile = profs.firstOrNull { it["name"] == profileName }
        val id = currentProfile?.get(".id")
        // A missing profile, or a profile row without an .id, ends the call here as a failed
        // Result, before anything is written.
        if (currentProfile == null || id == null) throw IllegalStateException("Profil $profileName introuvable sur le routeur")
        // A missing or non-numeric shared-users value falls back to 1, so "abc" gives 1.
        val sharedUsers = currentProfile["shared-users"]?.toIntOrNull() ?: 1
        // Installe le script on-login sur le profil.
        patchSet("/rest/ip/hotspot/user/profile", id, buildJsonObject {
            put("on-login", MikrotikScripts.onLogin(validity, price, sellingPrice, lockUser, notice, sharedUsers))
        })

        // Scheduler de garde (toutes les minutes) : créé s'il manque, sinon mis à jour selon la rétention.
        val guardScript = MikrotikScripts.guard(retentionDays)
        val guardComment = MikrotikScripts.guardComment(retentionDays)
        val scheds = getRows("/rest/system/scheduler")
        val guard = scheds.firstOrNull { it["name"] == "jpc-guard" }
        val guardId = guard?.get(".id")
        // Only the first row named jpc-guard is considered, and a matching row without an .id
        // leads to adding a new scheduler.
        if (guard != null && guardId != null) {
            // Réappliquer uniquement au changement ou si la garde est désactivée.
            val current = guard["comment"] == guardComment && guard["disabled"] != "true"
                    && guard["on-event"] == guardScript
            if (!current) patchSet("/rest/system/scheduler", guardId, buildJsonObject {
                put("interval", "1m")
                put("on-event", guardScript)
                put("comment", guardComment)
                put("disabled", "false")
            })
        } else {
            putAdd("/rest/system/scheduler", buildJsonObject {
                put("name", "jpc-guard")
                put("start-time", "startup")
                put("interval", "1m")
                put("on-event", guardScript)
                put("comment", guardComment)
            })
        }

        // Supprime les anciens schedulers ponctuels (exp-<profil>) ; les échecs de suppression sont ignorés.
        for (d in scheds.filter { it["name"] == "exp-$profileName" }) {
            // The deletion has its own runCatching, so a failed deletion does not turn the whole
            // result into a failure.
            d[".id"]?.let { runCatching { deleteId("/rest/system/scheduler", it) } }
        }
    }

    override suspend fun setIdentity(name: String): Result<Unit> = runCatching {
        postSet("/rest/system/identity", buildJsonObject { put("name", name) })
    }

    override suspend fun listServices(): Result<List<RouterService>> = runCatching {
        // Absent fields become empty strings, and only the exact value "true" marks a service as
        // disabled.
        getRows("/rest/ip/service").map {
            RouterService(
                id = it[".id"].orEmpty(),
                name = it["name"].orEmpty(),
                port = it["port"].orEmpty(),
                disabled = it["disabled"] == "true",
            )
        }
    }

    /*
     * Implements MikrotikClient by sending JSON requests to RouterOS REST paths such as
     * /rest/ip/service and /rest/ip/hotspot/user/profile. Every operation is wrapped in runCatching,
     * so any thrown exception, including a failed backup status check, comes back as a failed Result
     * instead of propagating. Hotspot user profiles are read as rows of string maps and turned into
     * HotspotUserProfile values. They are saved either as a new entry or as an update to an existing
     * id.
     */

    override suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit> = runCatching {
        // The flag is inverted and sent as a string, so enabled = true sends disabled "false".
        val payload = buildJsonObject { put("disabled", if (enabled) "false" else "true") }
        patchSet("/rest/ip/service", id, payload)
    }

    override suspend fun reboot(): Result<Unit> = runCatching {
        // A failed reboot request is ignored; the call always reports success.
        runCatching { postAction("/rest/system/reboot") }
        Unit
    }

    override suspend fun backupConfig(name: String): Result<Unit> = runCatching {
        val client = requireClient()
        val resp = client.post("/rest/system/backup/save") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("name", name) })
        }
        // A non-2xx status throws IllegalStateException carrying the status and body text, which
        // runCatching turns into a failure.
        check(resp.status.isSuccess()) { "backup: ${resp.status} ${resp.bodyAsText()}" }
    }

    override suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> = runCatching {
        // Missing keys become empty strings, except that shared-users falls back to "1" and
        // limit-bytes-total is null when absent or not a whole number.
        getRows("/rest/ip/hotspot/user/profile").map { m ->
            HotspotUserProfile(
                id = m[".id"].orEmpty(),
                name = m["name"].orEmpty(),
                rateLimit = m["rate-limit"].orEmpty(),
                sharedUsers = m["shared-users"] ?: "1",
                sessionTimeout = m["session-timeout"].orEmpty(),
                dataLimitBytes = m["limit-bytes-total"]?.toLongOrNull(),
                onLogin = m["on-login"].orEmpty(),
            )
        }
    }

    override suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = runCatching {
        val payload = buildJsonObject {
            hotspotUserProfileFields(profile).forEach { (key, value) -> put(key, value) }
        }
        // A blank id, as on a profile not yet stored, adds a new entry; any other id patches that
        // existing entry.
        if (profile.id.isBlank()) putAdd("/rest/ip/hotspot/user/profile", payload)
        else patchSet("/rest/ip/hotspot/user/profile", profile.id, payload)
    }

    override suspend fun deleteUserProfile(id: String): Result<Unit> = runCatching {
        deleteId("/rest/ip/hotspot/user/profile", id)
    }

    /*
     * Talks to the RouterOS REST API. Each table or command call puts "/rest" in front of the given
     * path, and any thrown error becomes a failed Result through runCatching. The injected factory
     * turns a RouterConfig into a Ktor HttpClient and defaults to defaultHttpClient, which sets the
     * base URL, JSON handling and preemptive basic auth. formatDuration turns a minute count into
     * compact day, hour and minute text.
     */

    // All rows are fetched, then filtered here by exact string equality on every filter entry. An
    // empty filter map keeps every row, and a row missing a filtered key reads as null, so it
    // never matches.
    override suspend fun listTable(path: String, filters: Map<String, String>): Result<List<Map<String, String>>> = runCatching {
        getRows("/rest$path").filter { row ->
            filters.all { (key, expected) -> row[key] == expected }
        }
    }

    // Every param is sent as a JSON string value, so numeric or boolean fields travel as text.
    override suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        putAdd("/rest$path", buildJsonObject {
            params.forEach { (key, value) -> put(key, value) }
        })
    }

    override suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit> = runCatching {
        patchSet("/rest$path", id, buildJsonObject {
            params.forEach { (key, value) -> put(key, value) }
        })
    }

    override suspend fun removeRow(path: String, id: String): Result<Unit> = runCatching {
        deleteId("/rest$path", id)
    }

    override suspend fun runCommand(path: String, params: Map<String, String>): Result<Unit> = runCatching {
        val client = requireClient()
        val response = client.post("/rest$path") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                params.forEach { (key, value) -> put(key, value) }
            })
        }
        // The client is built with expectSuccess = false, so Ktor does not throw on error
        // statuses. This check turns any non-2xx status into an IllegalStateException carrying the
        // path, status and response body, and runCatching returns it as a failed Result.
        check(response.status.isSuccess()) {
            "$path: ${response.status} ${response.bodyAsText()}"
        }
    }

    // Detached runs share runCommand's POST, so the Result reflects the router's response just as
    // it does there.
    override suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit> = runCommand(path, params)

    companion object {
        fun defaultHttpClient(router: RouterConfig): HttpClient {
            val scheme = if (router.useTls) "https" else "http"
            val host = router.apiHost()
            // API ports (0, 8728, 8729) are replaced by the WebFig port used by the REST API
            val port = when {
                // Port 0 counts as unset. For example, 8729 is replaced by the port portForHost
                // gives for WEBFIG on this host, while a port like 8443 is kept unchanged.
                router.port == 0 || router.port == 8728 || router.port == 8729 ->
                    router.portForHost(host, RouterProtocol.WEBFIG)
                else -> router.port
            }
            return HttpClient(Android) {
                // Non-2xx responses come back as normal responses so the helpers can raise
                // their own messages.
                expectSuccess = false
                // Unknown keys are ignored and malformed JSON is read leniently rather than
                // failing.
                install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; isLenient = true }) }
                install(Logging) { level = io.ktor.client.plugins.logging.LogLevel.INFO }
                install(Auth) {
                    basic {
                        credentials {
                            BasicAuthCredentials(router.username, router.password)
                        }
                        // The Authorization header goes out on the first request rather than after
                        // a 401 challenge.
                        sendWithoutRequest { true }
                    }
                }
                defaultRequest {
                    // Relative request paths such as "/rest/ip/address" resolve against this
                    // scheme, host and port.
                    url("$scheme://$host:$port")
                    header(HttpHeaders.Accept, ContentType.Application.Json)
                }
            }
        }

        // Worked examples: 1500 gives hours 25, rem 0, days 1 and restHours 1, so "1d1h". 90 gives
        // "1h30m", and 0 gives "0m".
        fun formatDuration(minutes: Long): String {
            val hours = minutes / 60
            val rem = minutes % 60
            val days = hours / 24
            val restHours = hours % 24
            val parts = mutableListOf<String>()
            if (days > 0) parts += "${days}d"
            if (restHours > 0) parts += "${restHours}h"
            // Minutes are added when nonzero or when nothing else was added, so the result is
            // never empty.
            if (rem > 0 || parts.isEmpty()) parts += "${rem}m"
            return parts.joinToString("")
        }
    }
}
