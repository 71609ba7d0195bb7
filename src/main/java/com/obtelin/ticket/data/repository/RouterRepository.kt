/*
 * The app's facade over the saved routers and the active router's connection. Routers are rows of
 * RouterEntity in the database, with their password kept in SecureStorage under router_pwd_<id>;
 * the active router's id is mirrored in a StateFlow and in AppPreferences.activeRouterId. Router
 * calls go through the shared MikrotikClient, connected to the active router by ensureConnected;
 * cloud calls (transfers, shares, quotas, roaming) go through the VPS API client, whose address
 * and token come from the signed-in cloud account's bridge token (vps).
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.cloud.JpVpsApiClient
import com.obtelin.ticket.data.cloud.ObteLinApiClient
import com.obtelin.ticket.data.cloud.VpsAuthException
import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.data.cloud.VpsDeviceRequest
import com.obtelin.ticket.data.cloud.VpsDevices
import com.obtelin.ticket.data.cloud.VpsDiscovered
import com.obtelin.ticket.data.devices.NetworkMap
import com.obtelin.ticket.data.devices.networkMap
import com.obtelin.ticket.data.devices.renameDevice
import com.obtelin.ticket.ui.screens.DeviceRegistration
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.data.cloud.VpsAcceptAll
import com.obtelin.ticket.data.cloud.VpsShare
import com.obtelin.ticket.data.cloud.VpsTicketQuota
import com.obtelin.ticket.data.cloud.VpsTransferOffer
import com.obtelin.ticket.data.cloud.VpsTransfers
import com.obtelin.ticket.db.SessionObservation
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis
import com.obtelin.ticket.domain.model.RouterAddress
import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.routeros.MikrotikClient
import com.obtelin.ticket.data.routeros.RouterOsApiClient
import com.obtelin.ticket.data.routeros.RouterOsClient
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.db.ObteLinDatabase
import com.obtelin.ticket.db.RouterEntity
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.HotspotUserProfile
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.NetInterface
import com.obtelin.ticket.domain.model.PingStats
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.domain.model.RouterService
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.platform.SecureStorage
import com.obtelin.ticket.platform.probePort
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class RouterRepository(
    internal val db: ObteLinDatabase,
    internal val prefs: AppPreferences,
    private val storage: SecureStorage,
    internal val client: MikrotikClient,
    internal val vpsApi: JpVpsApiClient,
    private val cloudApi: ObteLinApiClient,
) {
    /** A router's configuration export, as a file name and the script's text. */
    data class RouterBackupExport(val fileName: String, val content: String)

    /** A router kept in the local bin after deletion, with its scoped settings. */
    @Serializable
    data class DeletedRouter(
        val config: RouterConfig,
        val settings: Map<String, String> = emptyMap(),
        val deletedAtEpochMs: Long = 0L,
    )

    private val queries get() = db.obteLinDatabaseQueries
    private val json = Json { ignoreUnknownKeys = true }

    private val _activeRouterId = MutableStateFlow<String?>(null)
    val activeRouterId: StateFlow<String?> = _activeRouterId.asStateFlow()

    /** Bumped whenever the way to reach the active router changes (switch, mode, host, ports). */
    private val _networkRevision = MutableStateFlow(0L)
    val networkRevision: StateFlow<Long> = _networkRevision.asStateFlow()

    /** (router id, message) posted during remote activation. */
    internal val _activationNotice = MutableStateFlow<Pair<String, String>?>(null)
    val activationNotice: StateFlow<Pair<String, String>?> = _activationNotice.asStateFlow()

    private val _userProfiles = MutableStateFlow<List<HotspotUserProfile>>(emptyList())
    val userProfiles: StateFlow<List<HotspotUserProfile>> = _userProfiles.asStateFlow()

    init {
        val id = queries.selectActiveRouter().executeAsOneOrNull()?.id
        _activeRouterId.value = id
        prefs.activeRouterId = id
    }

    // ── Saved routers ──────────────────────────────────────────────────────

    private fun RouterEntity.toConfig(): RouterConfig = RouterConfig(
        id = id, name = name, host = host, port = port.toInt(), username = username,
        password = storage.get("router_pwd_$id") ?: password,
        useTls = useTls != 0L, isActive = isActive != 0L, remoteHost = remoteHost, useRemote = useRemote != 0L,
        sshPort = sshPort.toInt(), winboxPort = winboxPort.toInt(), webPort = webPort.toInt(),
        cloudDnsName = cloudDnsName, remoteApiPort = remoteApiPort.toInt(), remoteWinboxPort = remoteWinboxPort.toInt(),
        remoteSshPort = remoteSshPort.toInt(), remoteWebPort = remoteWebPort.toInt(), identityName = identityName,
        boardName = boardName, serialNumber = serialNumber, systemId = systemId, directPublicHost = directPublicHost,
    ).let { c ->
        queries.selectRouterTile(id) { color, shape, tag -> c.copy(tileColorArgb = color?.toInt(), tileShapeTag = shape, customerTag = tag) }
            .executeAsOneOrNull() ?: c
    }

    private fun insert(c: RouterConfig, active: Boolean) {
        storage.put("router_pwd_${c.id}", c.password)
        queries.insertRouter(
            c.id, c.name, c.host, c.port.toLong(), c.username, "", if (c.useTls) 1 else 0, if (active) 1 else 0,
            c.remoteHost, if (c.useRemote) 1 else 0, c.sshPort.toLong(), c.winboxPort.toLong(), c.webPort.toLong(),
            c.cloudDnsName, c.remoteApiPort.toLong(), c.remoteWinboxPort.toLong(), c.remoteSshPort.toLong(),
            c.remoteWebPort.toLong(), c.identityName, c.boardName, c.serialNumber, c.systemId, c.directPublicHost,
        )
        queries.updateRouterTile(c.id, c.tileColorArgb?.toLong(), c.tileShapeTag, c.customerTag)
    }

    fun listRouters(): List<RouterConfig> = queries.selectAllRouters().executeAsList().map { it.toConfig() }

    fun all(): List<RouterConfig> = listRouters()

    fun getRouter(id: String): RouterConfig? = listRouters().firstOrNull { it.id == id }

    @get:JvmName("activeRouterConfig")
    val activeRouter: RouterConfig? get() = _activeRouterId.value?.let { getRouter(it) }

    fun getActiveRouter(): RouterConfig? = activeRouter

    fun setActive(id: String) {
        queries.clearActiveRouters()
        queries.setActiveRouter(id)
        prefs.activeRouterId = id
        if (_activeRouterId.value != id) _networkRevision.value++
        _activeRouterId.value = id
    }

    /** Saves [router]; it becomes active when [activate], or when it is the first one and [setActiveIfFirst]. */
    fun saveRouter(router: RouterConfig, activate: Boolean = false, setActiveIfFirst: Boolean = true): RouterConfig {
        val previous = getRouter(router.id)
        val first = listRouters().none { it.id != router.id }
        insert(router, previous?.isActive == true)
        if (activate || (first && setActiveIfFirst)) setActive(router.id)
        if (router.id == _activeRouterId.value && previous != null && !previous.sameConnectionTarget(router)) _networkRevision.value++
        return router
    }

    /** Adds a router typed in the setup screen and makes it active. */
    fun save(
        name: String, host: String, username: String, password: String,
        useTls: Boolean = false, port: Int = 8728, remoteHost: String? = null, customerTag: String? = null,
    ): RouterConfig = saveRouter(
        RouterConfig(
            id = newRouterId(), name = name, host = host, port = port, username = username, password = password,
            useTls = useTls, remoteHost = remoteHost.orEmpty(), customerTag = customerTag,
        ),
        activate = true,
    )

    private fun newRouterId(): String = buildString { repeat(12) { append("0123456789abcdef".random()) } }

    /** Copies the tested identity into [router] as its fingerprint. */
    fun withFingerprint(router: RouterConfig, identity: RouterIdentity): RouterConfig = router.copy(
        identityName = identity.identity,
        boardName = identity.boardName ?: router.boardName,
        serialNumber = identity.serialNumber.ifBlank { router.serialNumber },
        systemId = identity.systemId.ifBlank { router.systemId },
        pairing = false,
    )

    private fun update(id: String?, change: (RouterConfig) -> RouterConfig): RouterConfig? {
        val current = (id ?: _activeRouterId.value)?.let { getRouter(it) } ?: return null
        return saveRouter(change(current))
    }

    fun renameRouter(id: String, name: String) { update(id) { it.copy(name = name) } }

    fun setUseRemote(useRemote: Boolean, id: String? = null) { update(id) { it.copy(useRemote = useRemote) } }

    /** Only the active router carries this toggle; false turns remote mode off. */
    var useRemote: Boolean
        get() = activeRouter?.useRemote == true
        set(value) = setUseRemote(value)

    fun setLocalHost(host: String) { update(null) { it.copy(host = host) } }

    fun setRemoteHost(host: String, writePrinterIps: Boolean = true) { update(null) { it.copy(remoteHost = host) } }

    fun setRemotePorts(api: Int, winbox: Int, ssh: Int) {
        update(null) { it.copy(port = api, winboxPort = winbox, sshPort = ssh) }
    }

    fun setRemoteGatewayPorts(api: Int, winbox: Int, ssh: Int, web: Int) {
        update(null) { it.copy(remoteApiPort = api, remoteWinboxPort = winbox, remoteSshPort = ssh, remoteWebPort = web) }
    }

    /** Tests [router]'s credentials and saves them when the router accepts them. */
    suspend fun updateCredentials(router: RouterConfig): Result<RouterIdentity> = updateRouterCredentials(router)

    /** Removes a router from this phone, keeping a copy in the local bin. */
    fun deleteRouter(id: String) {
        val router = getRouter(id) ?: return
        val bin = deletedRouters().filterNot { it.config.id == id } +
            DeletedRouter(router.copy(isActive = false), prefs.exportScopedSettings(id), System.currentTimeMillis())
        storage.put(BIN_KEY, json.encodeToString(ListSerializer(DeletedRouter.serializer()), bin))
        queries.deleteRouter(id)
        storage.remove("router_pwd_$id")
        if (_activeRouterId.value == id) {
            val next = listRouters().firstOrNull()
            if (next != null) setActive(next.id) else { prefs.activeRouterId = null; _activeRouterId.value = null; _networkRevision.value++ }
        }
    }

    /** Removes [router] from the account: here and its cloud record (the launcher's « Retirer du compte »). */
    suspend fun removeRouter(router: RouterConfig) = deleteRouterEverywhere(router.id)

    /** Deletes the router here and its cloud record. */
    suspend fun deleteRouterEverywhere(id: String) {
        val cloudId = prefs.vpsRouterId(id) ?: id
        deleteRouter(id)
        vps { deleteRouter(cloudId) }
    }

    /** Clears the local business data (sales, tickets, plans, routers) before another account's data comes in. */
    fun wipeAllBusinessData() {
        listRouters().forEach { storage.remove("router_pwd_${it.id}") }
        queries.deleteAllSales()
        queries.deleteAllTickets()
        queries.deleteAllPlans()
        queries.deleteAllRouters()
        prefs.activeRouterId = null
        _activeRouterId.value = null
        _networkRevision.value++
    }

    /** Creates in the account each local router it does not know yet (matched on the external key). */
    suspend fun pushLocalRoutersToCloud(): Result<Unit> = runCatching {
        val cloud = vps { listRouters(includeArchived = false) }.getOrThrow()
        listRouters().filter { r -> cloud.none { it.externalKey == r.id || it.id.toString() == (prefs.vpsRouterId(r.id) ?: r.id) } }
            .forEach { r -> prefs.setVpsRouterId(r.id, vps { createRouter(r.name, "", r.id) }.getOrThrow().router.id.toString()) }
    }

    /** Deletes the account's extra routers that share an external key, keeping the oldest. */
    suspend fun pruneDuplicateCloudRouters(): Result<Unit> = runCatching {
        vps { listRouters(includeArchived = false) }.getOrThrow()
            .filter { it.access == "owner" && !it.externalKey.isNullOrBlank() }
            .groupBy { it.externalKey }.values
            .forEach { dup -> dup.sortedBy { it.id }.drop(1).forEach { vps { deleteRouter(it.id.toString()) }.getOrThrow() } }
    }

    fun deletedRouters(): List<DeletedRouter> = storage.get(BIN_KEY)
        ?.let { runCatching { json.decodeFromString(ListSerializer(DeletedRouter.serializer()), it) }.getOrNull() }
        .orEmpty()
        .sortedWith(RouterRepositoryDeletedAtComparator<Any>())

    /** Puts a router back on this phone; true when it also exists in the account. */
    suspend fun restoreRouter(config: RouterConfig, settings: Map<String, String>): Boolean {
        saveRouter(config.copy(isActive = false))
        prefs.importScopedSettings(config.id, settings)
        storage.put(BIN_KEY, json.encodeToString(ListSerializer(DeletedRouter.serializer()), deletedRouters().filterNot { it.config.id == config.id }))
        return vps { getRouter(prefs.vpsRouterId(config.id) ?: config.id) }.isSuccess
    }

    /** Replaces default names such as "MikroTik" by the router's identity. */
    fun healGeneratedRouterNames() {
        listRouters().filter { it.name.isBlank() || it.name == "MikroTik" }
            .forEach { r -> r.identityName.takeIf { it.isNotBlank() && it != r.name }?.let { renameRouter(r.id, it) } }
    }

    // ── Connection ─────────────────────────────────────────────────────────

    /** Points the shared client at the active router. */
    suspend fun ensureConnected() {
        val router = activeRouter ?: throw IllegalStateException("Aucun routeur actif")
        client.connect(router)
    }

    private suspend fun <T> connected(block: suspend MikrotikClient.() -> Result<T>): Result<T> =
        runCatching { ensureConnected() }.fold(onSuccess = { client.block() }, onFailure = { Result.failure(it) })

    fun networkChanged() { _networkRevision.value++ }

    suspend fun activeReachable(): Boolean = activeRouter?.let { probeRouterDetailed(it).online } == true

    /** A [budgetMs] of 0 or less keeps the default budget. */
    suspend fun probeRouterDetailed(router: RouterConfig, budgetMs: Long = 5_000L): RouterReachability =
        withTimeoutOrNull(budgetMs.takeIf { it > 0 } ?: 5_000L) {
            coroutineScope {
                val remoteEps = router.remoteProbeEndpoints()
                val (local, remote) = probeLocalAndRemote(router.protocolEndpoints(RouterProtocol.API, localOnly = true), remoteEps)
                RouterReachability(
                    local = local.first, remote = remote.first, hasRemote = remoteEps.isNotEmpty(),
                    latencyMs = if (local.first) local.second else if (remote.first) remote.second else -1,
                )
            }
        } ?: RouterReachability(hasRemote = router.remoteProbeEndpoints().isNotEmpty())

    suspend fun probeRouter(router: RouterConfig): RouterReachability = probeRouterDetailed(router)

    suspend fun checkReachability(router: RouterConfig): RouterReachability = probeRouterDetailed(router)

    /** Probes [router] and switches it to the path that answers; second is true when it switched. */
    suspend fun autoSelectPath(router: RouterConfig): Pair<RouterReachability, Boolean> {
        val reach = probeRouterDetailed(router)
        val wanted = when {
            reach.local -> false
            reach.remote -> true
            else -> return reach to false
        }
        if (wanted == router.useRemote) return reach to false
        setUseRemote(wanted, router.id)
        return reach to true
    }

    suspend fun probeProtocolEndpoints(protocol: RouterProtocol, endpoints: List<Pair<String, Int>>): ProtocolStatus =
        coroutineScope { probeEndpointsStatus(endpoints, protocol) }

    suspend fun probeProtocols(): List<ProtocolStatus> {
        val router = activeRouter ?: return emptyList()
        return coroutineScope {
            RouterProtocol.entries.map { async { probeProtocolStatus(it, router) } }.awaitAll()
        }
    }

    /** Resource figures and active session count of [router], through a client of its own. */
    suspend fun routerLiveInfo(router: RouterConfig): Pair<SystemResource?, Int> {
        val c = SmartMikrotikClient(RouterOsApiClient(), RouterOsClient())
        return try {
            c.connect(router)
            c.systemResource().getOrNull() to (c.countActiveUsers().getOrNull() ?: 0)
        } finally {
            c.disconnect()
        }
    }

    // ── Generic tables and commands ────────────────────────────────────────

    suspend fun listTable(path: String, filters: Map<String, String> = emptyMap()): Result<List<Map<String, String>>> =
        connected { listTable(path, filters) }

    /** The [fields] of [path]'s rows (all when empty), narrowed by [filters]; the screens pass the fields second. */
    suspend fun listTableFields(
        path: String,
        fields: List<String> = emptyList(),
        filters: Map<String, String> = emptyMap(),
    ): Result<List<Map<String, String>>> = connected { listTableFields(path, filters, fields) }

    suspend fun addRow(path: String, params: Map<String, String>): Result<Unit> = connected { addRow(path, params) }

    suspend fun setRow(path: String, id: String, params: Map<String, String>): Result<Unit> = connected { setRow(path, id, params) }

    suspend fun removeRow(path: String, id: String): Result<Unit> = connected { removeRow(path, id) }

    suspend fun removeItem(path: String, id: String): Result<Unit> = removeRow(path, id)

    suspend fun setItemDisabled(path: String, id: String, disabled: Boolean): Result<Unit> =
        setRow(path, id, mapOf("disabled" to if (disabled) "yes" else "no"))

    suspend fun runCommand(path: String, params: Map<String, String> = emptyMap()): Result<Unit> =
        connected { runCommand(path, params) }

    suspend fun printCommand(path: String, params: Map<String, String> = emptyMap()): Result<Unit> = runCommand(path, params)

    suspend fun callRaw(path: String, params: Map<String, String> = emptyMap()): Result<List<Map<String, String>>> =
        connected { call(path, params) }

    /** Removes the row of [path] whose name or .id is [key]. */
    suspend fun deleteViaPrint(path: String, key: String): Result<Unit> = runCatching {
        val row = listTable(path).getOrThrow().firstOrNull { it[".id"] == key || it["name"] == key }
            ?: error("Élément introuvable : $key")
        removeRow(path, row[".id"].orEmpty()).getOrThrow()
    }

    suspend fun addTableEntry(path: String, params: Map<String, String>): Result<Unit> = addRow(path, params)

    /** Sets [params] on the row of [path] named [name]. */
    suspend fun setTablePropertiesByName(path: String, name: String, params: Map<String, String>): Result<Unit> = runCatching {
        val row = listTable(path, mapOf("name" to name)).getOrThrow().firstOrNull() ?: error("Élément introuvable : $name")
        setRow(path, row[".id"].orEmpty(), params).getOrThrow()
    }

    // ── Typed router calls ─────────────────────────────────────────────────

    suspend fun systemResource(): Result<SystemResource> = connected { systemResource() }
    suspend fun reboot(): Result<Unit> = connected { reboot() }
    suspend fun backupConfig(name: String): Result<Unit> = connected { backupConfig(name) }
    /** Saves backup [name] on the router, then gives its configuration export (/export) as "<name>.rsc" to share. */
    suspend fun exportBackup(name: String): Result<RouterBackupExport> =
        backupConfig(name).mapCatching { RouterBackupExport("$name.rsc", sshRun("/export").getOrThrow()) }
    suspend fun setIdentity(name: String): Result<Unit> = connected { setIdentity(name) }
    suspend fun listHotspotServers(): Result<List<HotspotServer>> = connected { listHotspotServers() }
    suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> =
        connected { listUserProfiles() }.onSuccess { _userProfiles.value = it }
    suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = connected { saveUserProfile(profile) }
    suspend fun deleteUserProfile(id: String): Result<Unit> = connected { deleteUserProfile(id) }
    suspend fun listServices(): Result<List<RouterService>> = connected { listServices() }
    suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit> = connected { setServiceEnabled(id, enabled) }
    suspend fun listInterfaces(): Result<List<NetInterface>> = connected { listInterfaces() }
    suspend fun discoverDevices(): Result<List<NetDevice>> = connected { discoverDevices() }
    suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> = connected { hotspotUsers() }
    suspend fun removeUser(id: String): Result<Unit> = connected { removeUser(id) }
    suspend fun activeUsers(): Result<List<HotspotActiveUser>> = connected { activeUsers() }
    suspend fun countActiveUsers(): Result<Int> = connected { countActiveUsers() }
    suspend fun disconnectActiveUser(id: String): Result<Unit> = connected { removeActiveUser(id) }
    suspend fun pingStats(address: String, count: Int): Result<PingStats> = connected { pingStats(address, count) }

    suspend fun disconnectAllActive(): Result<Unit> = runCatching {
        activeUsers().getOrThrow().forEach { disconnectActiveUser(it.id).getOrThrow() }
    }

    suspend fun toggleService(name: String, enabled: Boolean): Result<Unit> = runCatching {
        val service = listServices().getOrThrow().firstOrNull { it.name == name } ?: error("Service introuvable : $name")
        setServiceEnabled(service.id, enabled).getOrThrow()
    }

    suspend fun enableApiService(): Result<Unit> = toggleService("api", true)

    suspend fun listAddresses(): Result<List<RouterAddress>> = listTable("/ip/address").map { rows ->
        rows.map {
            RouterAddress(
                address = it["address"].orEmpty(), network = it["network"].orEmpty(), iface = it["interface"].orEmpty(),
                disabled = it["disabled"] == "true", dynamic = it["dynamic"] == "true", comment = it["comment"].orEmpty(),
            )
        }
    }

    /** Turns on the API, WinBox, SSH and web services; one line per service. */
    suspend fun enableRemoteServices(): Result<List<String>> = runCatching {
        listServices().getOrThrow().filter { it.name in listOf("api", "winbox", "ssh", "www") }.map {
            setServiceEnabled(it.id, true).getOrThrow()
            "${it.name} : activé"
        }
    }

    /** Adds the HTTP CHAP and PAP login modes to every hotspot profile that lacks them. */
    suspend fun mergeHotspotLoginModes(): Result<Unit> = runCatching {
        listTable("/ip/hotspot/profile").getOrThrow().forEach { row ->
            val modes = row["login-by"].orEmpty().split(",").filter { it.isNotBlank() }
            val merged = (modes + listOf("http-chap", "http-pap")).distinct()
            if (merged != modes) setRow("/ip/hotspot/profile", row[".id"].orEmpty(), mapOf("login-by" to merged.joinToString(","))).getOrThrow()
        }
    }

    /** Internet, public address, DNS name and NAT kind as the router sees them. */
    suspend fun diagnoseRemoteAccess(): Result<RemoteAccessDiagnosis> = runCatching {
        val internet = testInternet()
        val cloud = listTable("/ip/cloud").getOrThrow().firstOrNull().orEmpty()
        val public = cloud["public-address"].orEmpty()
        val own = listTable("/ip/address").getOrThrow().map { it["address"].orEmpty().substringBefore("/") }
        val nat = when {
            public.isBlank() -> "unknown"
            public in own -> "public"
            own.any { ip -> ip.split(".").let { it.size == 4 && it[0] == "100" && (it[1].toIntOrNull() ?: 0) in 64..127 } } -> "cgnat"
            else -> "private"
        }
        RemoteAccessDiagnosis(internet, public, cloud["dns-name"].orEmpty(), cloud["ddns-enabled"] == "true", nat)
    }

    /** Download speed (Mbit/s, router fetch of 10 MB) and latency (ms, ping 1.1.1.1). */
    suspend fun setupSpeedProbe(): Pair<Double, Double> {
        val rows = callRaw("/tool/fetch", mapOf("url" to "https://speed.cloudflare.com/__down?bytes=10000000", "keep-result" to "no", "check-certificate" to "no")).getOrNull().orEmpty()
        val done = rows.lastOrNull { it["status"] == "finished" } ?: rows.lastOrNull()
        val seconds = done?.get("duration")?.let { d -> parseDurationMinutes(d) * 60.0 + (Regex("(\\d+)s").find(d)?.groupValues?.get(1)?.toDoubleOrNull() ?: 0.0) } ?: 0.0
        val kib = done?.get("downloaded")?.toDoubleOrNull() ?: 0.0
        val mbps = if (seconds > 0) kib * 1024 * 8 / seconds / 1_000_000 else 0.0
        val latency = pingStats("1.1.1.1", 3).getOrNull()?.avgMs?.toDouble() ?: 0.0
        return mbps to latency
    }

    fun observedSessions(): List<SessionObservation> =
        _activeRouterId.value?.let { queries.selectObservedSessions(it).executeAsList() }.orEmpty()

    suspend fun addAddressList(list: String, address: String): Result<Unit> =
        addRow("/ip/firewall/address-list", mapOf("list" to list, "address" to address))

    suspend fun removeAddressList(id: String): Result<Unit> = removeRow("/ip/firewall/address-list", id)

    suspend fun addBridge(name: String): Result<Unit> = addRow("/interface/bridge", mapOf("name" to name))

    suspend fun addToBridge(bridge: String, iface: String): Result<Unit> =
        addRow("/interface/bridge/port", mapOf("bridge" to bridge, "interface" to iface))

    /** True when the router itself reaches the internet (ping 8.8.8.8). */
    suspend fun testInternet(): Boolean = connected { ping("8.8.8.8", 3) }.getOrNull()?.let { it > 0 } == true

    // ── SSH ────────────────────────────────────────────────────────────────

    private fun sshTarget(router: RouterConfig): Pair<String, Int> = router.serviceHost() to router.sshPortEff()

    suspend fun sshRun(command: String): Result<String> = runCatching {
        val router = activeRouter ?: error("Aucun routeur actif")
        val (host, port) = sshTarget(router)
        sshRunCommand(router, command, host, port)
    }

    suspend fun consoleRun(command: String): Result<String> = sshRun(command)

    /** A console command: reads of a whole menu go through the API, every other command through SSH. */
    suspend fun executeRouterCommand(command: String): CommandOutput {
        val cmd = command.trim()
        val menu = Regex("^(/[a-z0-9-]+(?:/[a-z0-9-]+)*)/print$").matchEntire(cmd)?.groupValues?.get(1)
        val result = if (menu != null) {
            listTable(menu).map { rows ->
                rows.joinToString("\n") { r -> r.filterKeys { it != ".id" }.entries.joinToString(" ") { (k, v) -> "$k=$v" } }
            }
        } else {
            sshRun(cmd)
        }
        return CommandOutput(result.getOrElse { "Erreur : ${it.message}" }.ifBlank { "(aucune sortie)" })
    }

    /** What a console command printed, or the error it met. */
    data class CommandOutput(val output: String)

    suspend fun readRouterFile(file: RouterFile): Result<ByteArray> = runCatching {
        val router = activeRouter ?: error("Aucun routeur actif")
        val (host, port) = sshTarget(router)
        readRouterFileBytes(router, file, host, port)
    }

    suspend fun downloadFile(file: RouterFile): Result<ByteArray> = readRouterFile(file)

    /** Writes [bytes] to the router's file [name]; the path written comes back. */
    suspend fun uploadFile(name: String, bytes: ByteArray): Result<String> = runCatching {
        val router = activeRouter ?: error("Aucun routeur actif")
        val (host, port) = sshTarget(router)
        writeRouterFileBytes(router, name, bytes, host, port)
        name
    }

    // ── Cloud (VPS API) ────────────────────────────────────────────────────

    private fun cloudId(router: RouterConfig?): String? = router?.let { prefs.vpsRouterId(it.id) ?: it.id }

    /**
     * Runs [call] on the VPS API once it knows where the account's VPS server is: the signed-in
     * cloud account hands out a bridge token with the server's address, which the VPS client
     * trades for its own token. A token the VPS refuses is renewed once the same way.
     */
    internal suspend fun <T> vps(call: suspend JpVpsApiClient.() -> Result<T>): Result<T> {
        if (!vpsApi.isConfigured() || prefs.vpsApiToken == null) bridgeVps().onFailure { return Result.failure(it) }
        val first = vpsApi.call()
        if (first.exceptionOrNull() !is VpsAuthException) return first
        bridgeVps().onFailure { return first }
        return vpsApi.call()
    }

    private suspend fun bridgeVps(): Result<Unit> = cloudApi.vpsBridgeToken().mapCatching { bridge ->
        prefs.vpsApiBaseUrl = bridge.apiUrl
        prefs.vpsEdgeUrl = bridge.edgeUrl
        vpsApi.bridgeLogin(bridge.bridgeToken).getOrThrow()
    }

    suspend fun ticketQuota(): Result<VpsTicketQuota> = vps { ticketQuota(cloudId(activeRouter)) }

    /** Reserves up to [count] tickets of the month; the number granted comes back. */
    suspend fun reserveTickets(router: RouterConfig, count: Int): Result<Int> =
        vps { reserveTickets(cloudId(router), count) }.map { it.granted }

    suspend fun releaseTickets(router: RouterConfig, count: Int): Result<Unit> =
        if (count <= 0) Result.success(Unit) else vps { releaseTickets(cloudId(router), count) }.map { }

    suspend fun routerTransfers(): Result<VpsTransfers> = vps { transfers() }
    suspend fun acceptTransfer(id: Int?): Result<Unit> =
        if (id == null) vps { acceptAllTransfers() }.map { } else vps { acceptTransfer(id) }
    suspend fun acceptAllTransfers(): Result<VpsAcceptAll> = vps { acceptAllTransfers() }
    suspend fun decideTransfer(id: Int, decision: String): Result<Unit> = vps { decideTransfer(id, decision) }
    suspend fun declineTransfer(id: Int): Result<Unit> = decideTransfer(id, "decline")
    suspend fun cancelTransfer(id: Int): Result<Unit> = decideTransfer(id, "cancel")
    /**
     * Offers the routers [ids] (this app's router ids) to the account [email]: each goes by its
     * cloud id, as [cloudId] gives it; a router not yet in the account is pushed there first.
     */
    suspend fun offerTransfer(ids: List<String>, email: String, note: String): Result<VpsTransferOffer> {
        if (ids.any { cloudId(getRouter(it) ?: return@any false)?.toIntOrNull() == null }) {
            pushLocalRoutersToCloud().onFailure { return Result.failure(it) }
        }
        val cloudIds = ids.map { id ->
            cloudId(getRouter(id))?.toIntOrNull()
                ?: return Result.failure(IllegalStateException("Routeur absent du compte cloud : ${getRouter(id)?.name ?: id}"))
        }
        return vps { offerTransfer(cloudIds, email, note) }
    }
    suspend fun proposeTransfer(ids: List<String>, email: String, note: String): Result<VpsTransferOffer> = offerTransfer(ids, email, note)

    suspend fun shareRouter(router: RouterConfig, email: String, role: String, days: Int?): Result<Unit> =
        vps { addShare(cloudId(router)!!, email, role, days) }
    suspend fun routerShares(router: RouterConfig): Result<List<VpsShare>> = vps { shares(cloudId(router)!!) }.map { it.shares }
    suspend fun unshareRouter(router: RouterConfig, share: VpsShare): Result<Unit> = vps { removeShare(cloudId(router)!!, share.clientId) }

    /** Reads the router's credentials back from the account and saves them here. */
    suspend fun recoverRouterAccess(router: RouterConfig): Result<RouterConfig> =
        vps { routerCredentials(cloudId(router)!!) }.map { saveRouter(router.copy(username = it.username, password = it.password)) }

    suspend fun removeLanDevice(router: RouterConfig, deviceId: Int): Result<Unit> = vps { removeDevice(cloudId(router)!!, deviceId) }
    suspend fun removeLanDevice(router: RouterConfig, device: VpsDevice): Result<VpsDevices> =
        removeLanDevice(router, device.id).mapCatching { lanDevices(router).getOrThrow() }

    /** The LAN devices published through the VPS for [router], with the account's quota of them. */
    suspend fun lanDevices(router: RouterConfig): Result<VpsDevices> = vps { devices(cloudId(router)!!) }

    /** The devices that the VPS finds behind [router]. */
    suspend fun discoverLanDevices(router: RouterConfig): Result<VpsDiscovered> = vps { discoverDevices(cloudId(router)!!) }

    /** Publishes the LAN device [ip]:[port] through the VPS as [name]; the updated list comes back. */
    suspend fun publishLanDevice(router: RouterConfig, name: String, ip: String, port: Int, scheme: String): Result<VpsDevices> =
        vps { addDevice(cloudId(router)!!, VpsDeviceRequest(name, ip, port, scheme)) }.mapCatching { lanDevices(router).getOrThrow() }

    /** Names the LAN host [mac] in the router, in the comment of its DHCP leases. */
    suspend fun renameLanHost(router: RouterConfig, ip: String, mac: String, name: String): Result<Unit> =
        routerOps().renameDevice(mac, name).map { }

    /** Names each device (by MAC) in the router, in its DHCP leases' comment; the network map comes back. */
    suspend fun setDeviceRegistration(registrations: Map<String, DeviceRegistration>): Result<NetworkMap> = runCatching {
        val ops = routerOps()
        registrations.forEach { (mac, registration) -> ops.renameDevice(mac, registration.name).getOrThrow() }
        ops.networkMap()
    }

    /** SSH forwards through the active router to the web ports (80, 443) of the LAN device [ip]: port to local port. */
    suspend fun openDeviceTunnel(ip: String): Result<Map<Int, Int>> = runCatching {
        val router = activeRouter ?: error("Aucun routeur actif")
        val (host, port) = sshTarget(router)
        val forwards = LinkedHashMap<Int, Int>()
        forwardTunnelPorts(this, listOf(80, 443), router, ip, forwards, host, port)
        check(forwards.isNotEmpty()) { "connexion SSH au routeur impossible" }
        forwards
    }

    /**
     * Takes the VPS gateway and the ports it redirects to the active router's tunnel as its remote
     * host and ports, once the VPS sees the router online; true when they changed.
     */
    suspend fun syncVpnFromCloud(): Boolean {
        val router = activeRouter ?: return false
        val id = prefs.vpsRouterId(router.id) ?: return false
        if (vps { getRouter(id) }.getOrThrow().status != "online") return false
        val ports = vps { getRedirections(id) }.getOrThrow().redirections.filter { it.active }.associate { it.service to it.publicPort }
        val synced = router.copy(
            remoteHost = vpsGatewayHost(), remoteApiPort = ports["api"] ?: 0, remoteWinboxPort = ports["winbox"] ?: 0,
            remoteSshPort = ports["ssh"] ?: 0, remoteWebPort = ports["web"] ?: 0,
        )
        if (synced == router) return false
        saveRouter(synced)
        return true
    }

    companion object {
        private const val BIN_KEY = "router_bin"

        /** Whether any of [endpoints] answers within [timeoutMs], with the best latency in ms (-1 if none). */
        suspend fun probeRouterDetailedUncachedAnyReachable(
            endpoints: List<Pair<String, Int>>,
            timeoutMs: Int,
            attempts: Int,
        ): Pair<Boolean, Int> = coroutineScope {
            val latencies = endpoints.map { (h, p) ->
                async {
                    var best: Int? = null
                    repeat(attempts) { if (best == null) best = probeRouterDetailedUncachedProbeLatency(h, p, timeoutMs) }
                    best
                }
            }.awaitAll().filterNotNull()
            (latencies.isNotEmpty()) to (latencies.minOrNull() ?: -1)
        }

        /** TCP connect time to host:port in ms, or null when it does not answer. */
        suspend fun probeRouterDetailedUncachedProbeLatency(host: String, port: Int, timeoutMs: Int): Int? {
            val start = System.currentTimeMillis()
            return if (probePort(host, port, timeoutMs)) (System.currentTimeMillis() - start).toInt() else null
        }
    }
}
