/*
 * Routes every MikrotikClient call through one underlying client, either the binary API client or
 * the REST client, choosing between them with a real test call. connect stores the router config
 * and prepares both clients, and also loads the channel last remembered for that router. The first
 * routed call then runs transport(), which tests the channels in order and caches the winner in
 * active. route() runs each operation on that channel. On a connection-type failure it clears the
 * selection, and for read-only calls it retries once on a freshly selected channel. The route
 * cache is only written by win.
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
import com.obtelin.ticket.domain.model.isVpsOwnServicePort

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Client agnostique au transport : expose l'interface [MikrotikClient] et route chaque appel vers le canal
 * choisi — la voie binaire API ([binary]) ou la voie REST ([rest]) sur le webfig. La voie binaire est essayée
 * d'abord et la voie REST en secours, sauf si le dernier canal retenu pour ce routeur ([routeCache]) était REST.
 *
 * [connect] configure les deux voies avec la même [RouterConfig] (la voie REST seulement si le routeur expose
 * un port webfig utilisable) ; la sélection du canal se fait paresseusement au premier appel, puis est refaite
 * après une perte de connexion.
 */
class SmartMikrotikClient(
    private val binary: RouterOsApiClient,
    private val rest: RouterOsClient,
    private val routeCache: RouteCache = RouteCache.None,
) : MikrotikClient {

    /**
     * Channel in use; null means the next call must run a selection. It is set by win or by the
     * fallback in transport, and cleared by connect, disconnect and route after a connection
     * error.
     */
    private var active: MikrotikClient? = null
    /**
     * Config from the last connect, used as the base for every REST target and for the cache key;
     * null after disconnect, which makes transport skip host probing and the cache.
     */
    private var restRouter: RouterConfig? = null
    /**
     * Either "REST" or "API", coming from the cache or from win; only the value "REST" changes the
     * test order in transport.
     */
    private var transportHint: String? = null
    /**
     * Ensures concurrent callers that all find active null run a single selection; later callers
     * reuse the result.
     */
    private val selectionMutex = Mutex()

    override fun connect(router: RouterConfig) {
        // A repeat connect to the same target only refreshes the stored config, so the current
        // channel and hint survive; without this every reconnect would force new test calls.
        val current = restRouter
        if (current != null && current.sameConnectionTarget(router)) {
            restRouter = router
            return
        }
        active = null
        restRouter = router
        // A blank cached value counts as no hint, so the default binary-first order applies.
        transportHint = routeCache.get(transportKey(router))?.takeIf { it.isNotBlank() }
        binary.connect(router)
        val host = router.apiHost()
        val webPort = router.portForHost(host, RouterProtocol.WEBFIG)
        // REST is skipped when there is no webfig port (0 or negative), or when the host is the
        // gateway and the port is one of the VPS's own service ports. In that case the REST client
        // keeps its previous target until resolveRest probes other hosts.
        if (webPort > 0 && (!router.isGatewayHost(host) || !isVpsOwnServicePort(webPort))) {
            rest.connect(restTarget(router, host = host, webPort = webPort))
        }
    }

    /**
     * Clearing restRouter means the next connect always runs the full setup, because the
     * same-target check at its start needs a non-null stored config.
     */
    override fun disconnect() {
        binary.disconnect()
        rest.disconnect()
        active = null
        restRouter = null
    }

    /** Sélectionne le meilleur canal (sérialisé : un seul appel réseau de test à la fois). */
    private suspend fun transport(): MikrotikClient = selectionMutex.withLock {
        // Fast path, taken inside the lock, so a caller that waited on the mutex sees the channel
        // another caller just chose.
        active?.let { return it }
        val router = restRouter
        // Remembered REST goes first, with binary as fallback; a REST hint without a stored router
        // falls into the default branch.
        if (transportHint == "REST" && router != null) {
            resolveRest(router)?.let { return win(it, router, "REST") }
            if (binary.testConnection().isSuccess) return win(binary, router, "API")
        } else {
            if (binary.testConnection().isSuccess) return win(binary, router, "API")
            if (router == null) {
                // With no stored config, REST can only be tested against whatever target it was
                // last connected to.
                if (rest.testConnection().isSuccess) return win(rest, null, "REST")
            } else {
                resolveRest(router)?.let { return win(it, router, "REST") }
            }
        }
        // Every test failed. Binary is kept as the channel without touching the hint or the cache,
        // so the caller's operation fails on binary and route decides whether to reselect.
        active = binary
        return binary
    }

    private suspend fun resolveRest(router: RouterConfig): MikrotikClient? {
        // Hosts are tried in candidateHosts order, and the first host whose webfig answers wins.
        // Each attempt reconnects the REST client, so when none answers it stays pointed at the
        // last host tried.
        for (host in router.candidateHosts()) {
            val webPort = router.portForHost(host, RouterProtocol.WEBFIG)
            // Same webfig-port filter as in connect, applied to each candidate host.
            if (webPort <= 0 || (router.isGatewayHost(host) && isVpsOwnServicePort(webPort))) continue
            rest.connect(restTarget(router, host = host, webPort = webPort))
            if (rest.testConnection().isSuccess) return rest
        }
        return null
    }

    private fun win(client: MikrotikClient, router: RouterConfig?, kind: String): MikrotikClient {
        active = client
        transportHint = kind
        // The in-memory hint is always updated, but it is persisted only when a router is known,
        // because the cache key needs its id.
        if (router != null) routeCache.put(transportKey(router), kind)
        return client
    }

    /**
     * Example: a router whose id is 7 is stored under "rt_transport_7".
     */
    private fun transportKey(router: RouterConfig): String = "rt_transport_${router.id}"

    /**
     * Exécute [block] sur le canal choisi ; si échec **et** qu'il s'agit d'une vraie perte de connexion,
     * oublie la sélection. Les erreurs applicatives (trap, identifiants invalides…) ne déclenchent PAS de
     * bascule. Une nouvelle sélection suivie d'une relance unique n'a lieu ([retrySafe]) que pour les
     * opérations en lecture seule : une écriture (ajout/suppression) n'est jamais rejouée après une perte de
     * connexion. On propage alors l'échec et le canal est resélectionné au prochain appel.
     */
    private suspend fun <T> route(
        retrySafe: Boolean = false,
        block: suspend (MikrotikClient) -> Result<T>,
    ): Result<T> {
        val first = transport()
        val result = block(first)
        (result.exceptionOrNull() as? CancellationException)?.let { throw it }
        // Application errors are returned as they are and keep the current channel.
        if (result.isSuccess || !isConnectionError(result.exceptionOrNull())) return result
        active = null
        if (!retrySafe) return result
        val second = transport()
        // If reselection lands on the same client, for example binary again after every test
        // failed, the call is not replayed and the original failure is returned.
        if (second === first) return result
        val retried = block(second)
        (retried.exceptionOrNull() as? CancellationException)?.let { throw it }
        return retried
    }

    /**
     * Read-only queries pass retrySafe = true, so a connection loss leads to one reselection and a
     * single replay on the new channel.
     */
    override suspend fun testConnection(): Result<RouterIdentity> = route(retrySafe = true) { it.testConnection() }
    override suspend fun listHotspotProfiles(): Result<List<HotspotProfileDto>> = route(retrySafe = true) { it.listHotspotProfiles() }
    /**
     * Writes use the default retrySafe = false. After a connection loss the selection is cleared
     * but the call is not repeated, so a write is never sent twice.
     */
    override suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String> = route { it.upsertHotspotProfile(plan) }
    override suspend fun createHotspotUser(
        ticket: Ticket,
        profileName: String,
        comment: String,
        limitUptime: String?,
        dataLimitBytes: Long?,
        hotspotServer: String,
    ): Result<Unit> = route { it.createHotspotUser(ticket, profileName, comment, limitUptime, dataLimitBytes, hotspotServer) }
    override suspend fun deleteHotspotUser(username: String): Result<Unit> = route { it.deleteHotspotUser(username) }
    override suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit> =
        route { it.deployHotspotFile(relativePath, content) }
    override suspend fun systemResource(): Result<SystemResource> = route(retrySafe = true) { it.systemResource() }
    override suspend fun activeUsers(): Result<List<HotspotActiveUser>> = route(retrySafe = true) { it.activeUsers() }
    override suspend fun removeActiveUser(id: String): Result<Unit> = route { it.removeActiveUser(id) }
    override suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> = route(retrySafe = true) { it.hotspotUsers() }
    override suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit> = route { it.setUserDisabled(id, disabled) }
    override suspend fun removeUser(id: String): Result<Unit> = route { it.removeUser(id) }
    override suspend fun discoverDevices(): Result<List<NetDevice>> = route(retrySafe = true) { it.discoverDevices() }
    override suspend fun listInterfaces(): Result<List<NetInterface>> = route(retrySafe = true) { it.listInterfaces() }
    override suspend fun listHotspotServers(): Result<List<HotspotServer>> = route(retrySafe = true) { it.listHotspotServers() }
    /**
     * ping and pingStats are routed as retry-safe, like the other queries.
     */
    override suspend fun ping(address: String, count: Int): Result<Int?> = route(retrySafe = true) { it.ping(address, count) }
    override suspend fun pingStats(address: String, count: Int): Result<PingStats> = route(retrySafe = true) { it.pingStats(address, count) }
    override suspend fun setClock(timezone: String, ntpServers: String): Result<Unit> = route { it.setClock(timezone, ntpServers) }
    override suspend fun applyNatDns(wanInterface: String, dnsServers: String): Result<Unit> = route { it.applyNatDns(wanInterface, dnsServers) }
    override suspend fun countActiveUsers(): Result<Int> = route(retrySafe = true) { it.countActiveUsers() }
    override suspend fun provisionHotspot(
        iface: String,
        gatewayIp: String,
        poolStart: String,
        poolEnd: String,
        dnsName: String,
        hotspotName: String,
        loginBy: String,
    ): Result<List<String>> = route { it.provisionHotspot(iface, gatewayIp, poolStart, poolEnd, dnsName, hotspotName, loginBy) }
    override suspend fun enableRouterExpiry(
        profileName: String,
        validity: String,
        price: String,
        sellingPrice: String,
        lockUser: Boolean,
        notice: Boolean,
        retentionDays: Int,
    ): Result<Unit> = route { it.enableRouterExpiry(profileName, validity, price, sellingPrice, lockUser, notice, retentionDays) }
    override suspend fun setIdentity(name: String): Result<Unit> = route { it.setIdentity(name) }
    override suspend fun listServices(): Result<List<RouterService>> = route(retrySafe = true) { it.listServices() }
    override suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit> = route { it.setServiceEnabled(id, enabled) }
    /**
     * reboot follows the write rule: a connection error clears the channel and is returned without
     * a retry.
     */
    override suspend fun reboot(): Result<Unit> = route { it.reboot() }
    override suspend fun backupConfig(name: String): Result<Unit> = route { it.backupConfig(name) }
    override suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> = route(retrySafe = true) { it.listUserProfiles() }
    override suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = route { it.saveUserProfile(profile) }
    override suspend fun deleteUserProfile(id: String): Result<Unit> = route { it.deleteUserProfile(id) }
    override suspend fun listTable(path: String, filters: Map<String, String>): Result<List<Map<String, String>>> =
        route(retrySafe = true) { it.listTable(path, filters) }
    override suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = route { it.addRow(path, params) }
    override suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit> =
        route { it.setRow(path, id, params) }
    override suspend fun removeRow(path: String, id: String): Result<Unit> = route { it.removeRow(path, id) }
    override suspend fun listTableFields(
        path: String,
        filters: Map<String, String>,
        fields: List<String>,
    ): Result<List<Map<String, String>>> = route(retrySafe = true) { it.listTableFields(path, filters, fields) }
    /**
     * The Int results of setRows and removeRows come straight from the chosen client; nothing is
     * merged across channels.
     */
    override suspend fun setRows(path: String, ids: List<String>, params: Map<String, String>): Result<Int> =
        route { it.setRows(path, ids, params) }
    override suspend fun removeRows(path: String, ids: List<String>): Result<Int> = route { it.removeRows(path, ids) }
    override suspend fun addRowsBatch(
        path: String,
        rows: List<Map<String, String>>,
    ): Result<List<BatchWriteResult>> = route { it.addRowsBatch(path, rows) }
    override suspend fun runCommand(path: String, params: Map<String, String>): Result<Unit> =
        route { it.runCommand(path, params) }
    override suspend fun runDetached(path: String, params: Map<String, String>): Result<Unit> =
        route { it.runDetached(path, params) }
    /**
     * call takes an arbitrary path and may change state, so it is routed like a write, without a
     * replay.
     */
    override suspend fun call(path: String, params: Map<String, String>): Result<List<Map<String, String>>> =
        route { it.call(path, params) }

    private companion object {
        /** Messages d'échec considérés comme une perte de liaison (donc à secourir par l'autre canal). */
        private val CONNECTION_TOKENS = listOf(
            "refused", "econnrefused", "failed to connect", "timeout", "timed out", "unreachable",
            "reset", "no route", "socket", "connexion",
            "autre routeur", "injoignable",
        )

        /**
         * Order matters: a trap exception is never a connection error, even when its message
         * contains a token, and RouterUnreachableException always is. Otherwise the lowercased
         * message is matched by substring. Example: "Connection timed out" becomes "connection
         * timed out" and matches "timed out". A null error gives an empty message and returns
         * false.
         */
        fun isConnectionError(error: Throwable?): Boolean {
            if (error is RouterOsTrapException) return false
            if (error is RouterUnreachableException) return true
            val message = error?.message.orEmpty().lowercase()
            return CONNECTION_TOKENS.any { message.contains(it) }
        }
    }

    /** Cible REST = même routeur, mais sur le host/port webfig donnés. */
    private fun restTarget(router: RouterConfig, host: String, webPort: Int): RouterConfig = router.copy(
        host = host,
        port = webPort,
        useRemote = false,
        // L'ambiguïté LAN n'est conservée que pour un host local.
        ambiguousLan = if (router.isLocalHost(host)) router.ambiguousLan else false,
    )
}
