/*
 * Describes a router API addressed by path, where every operation suspends and reports failure
 * through Result; call and list yield rows as string maps, while add, set, remove and run yield
 * Unit.
 *
 * Gives calls to the router one interface over two transports, then uses it to work out which
 * interfaces face the WAN and which face the LAN, and to keep two managed interface lists in step
 * with that choice. `sides` only reads tables and builds a `NetSides`. `ensureLists` takes that
 * result and makes the changes: it creates the lists, removes stale members, then adds missing
 * ones. Both read through `rows`, which turns a failed read into an empty table.
 */
package com.obtelin.ticket.data.security

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.routeros.MikrotikClient

/**
 * Names of the only two interface lists that `ensureLists` will create or edit; `sides` puts them
 * into every `NetSides`.
 */
const val JPC_LAN = "jpc-lan"
const val JPC_WAN = "jpc-wan"

/**
 * Petite interface d'opérations réseau (list/add/set/remove/run/call)
 * commune à MikrotikClient et RouterRepository : le code appelant ne
 * distingue plus les transports.
 */
interface RouterOps {
    suspend fun call(path: String, params: Map<String, String> = emptyMap()): Result<List<Map<String, String>>>
    suspend fun list(path: String, filters: Map<String, String> = emptyMap()): Result<List<Map<String, String>>>
    suspend fun add(path: String, params: Map<String, String>): Result<Unit>
    suspend fun set(path: String, id: String, params: Map<String, String>): Result<Unit>
    suspend fun remove(path: String, id: String): Result<Unit>
    suspend fun run(path: String, params: Map<String, String> = emptyMap()): Result<Unit>
}

/**
 * Adapter that maps each operation straight onto the matching `MikrotikClient` method.
 */
fun MikrotikClient.routerOps(): RouterOps = object : RouterOps {
    override suspend fun list(path: String, filters: Map<String, String>) = listTable(path, filters)
    override suspend fun add(path: String, params: Map<String, String>) = addRow(path, params)
    override suspend fun set(path: String, id: String, params: Map<String, String>) = setRow(path, id, params)
    override suspend fun remove(path: String, id: String) = removeRow(path, id)
    override suspend fun run(path: String, params: Map<String, String>) = runCommand(path, params)
    // The `this@routerOps` label sends the call to the client. Without it, `call` would resolve to
    // this object's own override and recurse forever.
    override suspend fun call(path: String, params: Map<String, String>) = this@routerOps.call(path, params)
}

/**
 * A failed read gives the same empty list as an empty table, so callers cannot tell the two apart.
 */
suspend fun RouterOps.rows(path: String, filters: Map<String, String> = emptyMap()): List<Map<String, String>> =
    list(path, filters).getOrDefault(emptyList())

/**
 * Function forms of [rows], [sides] and [ensureLists], as the services call them. They compile to
 * the same JVM signatures as the extensions, hence the JVM names.
 */
@JvmName("rowsOf")
suspend fun rows(ops: RouterOps, path: String, filters: Map<String, String> = emptyMap()) = ops.rows(path, filters)
@JvmName("sidesOf")
suspend fun sides(ops: RouterOps): NetSides = ops.sides()
@JvmName("ensureListsOf")
suspend fun ensureLists(ops: RouterOps, s: NetSides) = ops.ensureLists(s)

/**
 * Takes the first "digits.digits" match, so "7.12.1 (stable)" gives 7 to 12. Null, or text with no
 * match, gives 0 to 0.
 */
fun rosVersion(v: String?): Pair<Int, Int> {
    val m = Regex("(\\d+)\\.(\\d+)").find(v ?: "") ?: return 0 to 0
    return m.groupValues[1].toInt() to m.groupValues[2].toInt()
}

/** Détecte les côtés WAN / LAN du routeur : WAN candidates (liste WAN, PPPoE,
 *  gateway par défaut, clients DHCP), LAN candidates (liste LAN, serveurs DHCP,
 *  hotspot) hors WAN, et les interfaces LAN candidates déjà vues côté WAN. */
suspend fun RouterOps.sides(): NetSides {
    val members = rows("/interface/list/member")
    // Skips disabled members; when `list` is given as "WAN", only rows whose list is exactly "WAN"
    // match.
    fun members(list: String) = members.filter { it["list"] == list && it["disabled"] != "true" }
        .mapNotNull { it["interface"] }
    val pppoe = rows("/interface/pppoe-client")
        .filter { it["disabled"] != "true" }.mapNotNull { it["name"] }
    val dhcpClients = rows("/ip/dhcp-client")
        .filter { it["disabled"] != "true" }.mapNotNull { it["interface"] }
    // Gateway par défaut actif : interface extraite de immediate-gw / gateway-status.
    val fromRoutes = rows("/ip/route").filter { it["dst-address"] == "0.0.0.0/0" && it["active"] == "true" }
        .mapNotNull { r ->
            val gw = r["immediate-gw"] ?: r["gateway-status"] ?: ""
            val iface = gw.substringAfter('%', "").ifBlank { gw.substringAfter("via ", "").substringBefore(' ') }
            iface.takeIf { it.isNotBlank() }
        }
    // `distinct` keeps the first occurrence, in this order: WAN list, PPPoE clients, default
    // routes, DHCP clients.
    val wanDetected = (members("WAN") + pppoe + fromRoutes + dhcpClients).distinct().filter { it.isNotBlank() }
    // Ports côté LAN : liste LAN, serveurs DHCP, hotspot
    val allLanLike = (members("LAN") + rows("/ip/dhcp-server").mapNotNull { it["interface"] }
        + rows("/ip/hotspot").mapNotNull { it["interface"] }).distinct().filter { it.isNotBlank() }
    // An interface found on both sides goes only to `wan`; `overlap` below keeps those
    // overlaps separately.
    val lan = allLanLike.filter { it !in wanDetected } // liste proposée, sans les interfaces WAN
    return NetSides(
        wan = wanDetected,
        lan = lan,
        wanList = JPC_WAN,
        lanList = JPC_LAN,
        overlap = allLanLike.filter { it in wanDetected }
    )
}

/** Crée les listes jpc-wan / jpc-lan si besoin, retire les membres qui ne
 *  sont plus choisis puis ajoute les interfaces manquantes. */
suspend fun RouterOps.ensureLists(s: NetSides) {
    // Both tables are read once, before any change. `sync` compares against this snapshot, not
    // against rows it has just added.
    val existingLists = rows("/interface/list").mapNotNull { it["name"] }.toSet()
    val existingMembers = rows("/interface/list/member")
    suspend fun sync(listName: String, interfaces: List<String>) {
        // Any other list name is ignored, so lists that are not managed here are never touched.
        if (listName !in setOf(JPC_WAN, JPC_LAN)) return
        // `getOrThrow` stops the sync if the list cannot be created. The member removals below stop
        // it the same way if one fails.
        if (listName !in existingLists) add("/interface/list", mapOf("name" to listName, "comment" to "ObteLin sécurité")).getOrThrow()
        val current = existingMembers.filter { it["list"] == listName }
        // Supprime les membres qui ne sont plus désirés (reconfiguration)
        current.filter { it["interface"] !in interfaces }.forEach { m ->
            val id = m[".id"] ?: return@forEach
            remove("/interface/list/member", id).getOrThrow()
        }
        // Ajoute ceux qui manquent
        interfaces.filter { iface -> current.none { it["interface"] == iface } }.forEach { iface ->
            add("/interface/list/member", mapOf("list" to listName, "interface" to iface, "comment" to "ObteLin")).getOrThrow()
        }
    }
    // WAN is synced before LAN; an exception while syncing WAN means LAN is never synced.
    sync(s.wanList, s.wan)
    sync(s.lanList, s.lan)
}

fun RouterRepository.routerOps(): RouterOps = object : RouterOps {
    override suspend fun list(path: String, filters: Map<String, String>) = listTable(path, filters)
    override suspend fun add(path: String, params: Map<String, String>) = addRow(path, params)
    override suspend fun set(path: String, id: String, params: Map<String, String>) = setRow(path, id, params)
    override suspend fun remove(path: String, id: String) = removeRow(path, id)
    override suspend fun run(path: String, params: Map<String, String>) = runCommand(path, params)
    // Same mapping for the repository, except that `call` goes to `callRaw`.
    override suspend fun call(path: String, params: Map<String, String>) = callRaw(path, params)
}

/** Function form of [RouterRepository.routerOps], as the screens call it. */
@JvmName("routerOpsOf") fun routerOps(repo: RouterRepository): RouterOps = repo.routerOps()
