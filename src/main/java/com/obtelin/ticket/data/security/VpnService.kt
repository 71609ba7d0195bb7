/*
 * Turns an address with an optional prefix into a network by zeroing its last dotted part.
 */
package com.obtelin.ticket.data.security

import com.obtelin.ticket.domain.model.isPrivateOrCgnat
import com.obtelin.ticket.platform.secureRandomIndex

/** Pega a rede de 172.31.0.2/24 → 172.31.0.0/24 (prefixo padrão /24). */
fun String.toNet(): String {
    val ip = substringBefore('/')
    val pre = substringAfter('/', "24")
    return ip.substringBeforeLast('.') + ".0/$pre"
}

/**
 * Lee el estado de la **VPN del router**:
 *  - WireGuard **server** (interfaz) + **peers** conectados (handshake reciente = conectado + tráfico).
 *  - Servidor **L2TP** (ajustes) + usuarios remotos.
 *  - Endpoint DDNS de llegada.
 */
class VpnService(private val ops: RouterOps) {

    /*
     * Builds a read-only snapshot of the router's WireGuard and L2TP VPN setup, plus a WAN
     * reachability check, entirely from rows() queries through RouterOps. status() reads the version
     * first and only inspects WireGuard on version 7 or later. One endpoint value is shared by the
     * WireGuard server and the L2TP server.
     */

    /** Current config + per-peer live state. Reads only. */
    suspend fun status(): Status {
        val version = rows(ops, "/system/resource").firstOrNull()?.get("version").orEmpty()
        // The first part of rosVersion's result gates WireGuard; a "6.49" version leaves server
        // null and peers empty.
        val supported = rosVersion(version).first >= 7
        val endpoint = endpoint(false)
        val server = if (supported) wgServer(endpoint) else null
        // Peers stay empty whenever wgServer yields null, even on version 7.
        val peers = if (server == null) {
            emptyList()
        } else {
            rows(ops, "/interface/wireguard/peers")
                .filter { it["interface"] == WG_IFACE }
                .map {
                    val comment = it["comment"].orEmpty()
                    WgPeer(
                        it[".id"].orEmpty(),
                        comment.removePrefix(TAG).ifBlank { it["name"].orEmpty() },
                        it["allowed-address"].orEmpty().substringBefore(','),
                        it["public-key"].orEmpty(),
                        it["last-handshake"].orEmpty(),
                        it["rx"]?.toLongOrNull() ?: 0L,
                        it["tx"]?.toLongOrNull() ?: 0L,
                        it["disabled"] == "true",
                        listOfNotNull(
                            it["current-endpoint-address"]?.takeIf { s -> s.isNotBlank() },
                            it["current-endpoint-port"]?.takeIf { s -> s.isNotBlank() },
                        ).joinToString(":"),
                    )
                }
        }
        val l2tp = rows(ops, "/interface/l2tp-server/server").firstOrNull()?.let {
            L2tpServer(
                it["enabled"] == "true",
                it["use-ipsec"].orEmpty().let { s -> s == "yes" || s == "required" },
                it["ipsec-secret"].orEmpty(),
                endpoint,
            )
        }
        val active = rows(ops, "/ppp/active").filter { it["service"] == "l2tp" }
        val users = rows(ops, "/ppp/secret").filter { it["profile"] == PPP_PROFILE }.map {
            // A secret counts as online only when an active l2tp session has the same name;
            // otherwise address and uptime are blank.
            val on = active.firstOrNull { a -> a["name"] == it["name"] }
            L2tpUser(it[".id"].orEmpty(), it["name"].orEmpty(), it["password"].orEmpty(),
                it["disabled"] == "true", on != null, on?.get("address").orEmpty(), on?.get("uptime").orEmpty())
        }
        // The L2TP server is reported only when it is enabled or users exist.
        return Status(version, supported, server, peers, l2tp?.takeIf { it.enabled || users.isNotEmpty() },
            users, endpoint, lanNets())
    }

    /** Reports the router's WAN address, the public address known to /ip/cloud, and
     *  whether the WAN address is itself private or carrier-grade NAT. */
    suspend fun reachability(): Reach {
        val wan = sides(ops).wan.toSet()
        val priv = rows(ops, "/ip/address")
            .firstOrNull { it["interface"] in wan && it["disabled"] != "true" }
            ?.get("address")?.substringBefore('/').orEmpty()
        val pub = rows(ops, "/ip/cloud").firstOrNull()?.get("public-address").orEmpty()
        // With no WAN address, the private flag is false.
        return Reach(priv, pub, priv.isNotBlank() && isPrivateOrCgnat(priv), cgnatIp(priv))
    }

    /*
     * Sets up a RouterOS WireGuard server named jpc-vpn through RouterOps, which reads rows and adds
     * entries by path. setupWireGuard checks the major version, then creates the interface and its /24
     * address only when they are missing, so calling it again skips both steps. It then reads them
     * back through wgServer and uses that port and address for the firewall and NAT steps. Any
     * failure, including a failed add, comes back as a failed Result.
     */

    // ───── WireGuard helpers ────────────────────────────────────────

    /** The WireGuard server `jpc-vpn`, or null when WireGuard isn't set up.
     *  Address = the jpc-vpn ip/address (empty if none);
     *  endpoint = the public address given by the caller. */
    private suspend fun wgServer(endpoint: String): WgServer? {
        // Returns null only when no interface is named jpc-vpn; a missing or unparsable
        // listen-port gives port 0.
        val w = ops.rows("/interface/wireguard").firstOrNull { it["name"] == "jpc-vpn" } ?: return null
        val addr = ops.rows("/ip/address").firstOrNull { it["interface"] == "jpc-vpn" }?.get("address").orEmpty()
        return WgServer("jpc-vpn", w["listen-port"]?.toIntOrNull() ?: 0, addr, w["public-key"].orEmpty(),
            endpoint, w["disabled"] == "true")
    }

    /**
     * Turn on the WireGuard server (RouterOS 7) : creates `jpc-vpn` on a free UDP
     * port, gives it a free /24, opens the firewall and NATs the clients.
     * Older RouterOS versions are rejected.
     */
    suspend fun setupWireGuard(port: Int = 13231): Result<String> = runCatching {
        val os = ops.rows("/system/resource").firstOrNull()?.get("version").orEmpty()
        // A failed require is caught by runCatching and returned as a failed Result, so older
        // routers are never changed.
        require(rosVersion(os).first >= 7) {
            "WireGuard demande RouterOS 7 (ce routeur : $os) : utilisez L2TP/IPsec ou mettez RouterOS à jour"
        }
        val wgs = ops.rows("/interface/wireguard")
        if (wgs.none { it["name"] == "jpc-vpn" }) {
            val taken = wgs.mapNotNull { it["listen-port"]?.toIntOrNull() }.toSet()
            // Takes the first port not in use, counting up from the requested one; with 13231 and
            // 13232 taken, 13233 is chosen.
            val p = generateSequence(port) { it + 1 }.first { it !in taken }
            ops.add("/interface/wireguard", mapOf("name" to "jpc-vpn", "listen-port" to p.toString(),
                "comment" to "ObteLin VPN entreprise")).getOrThrow()
        }
        // The result is used only as the first three octets, giving 'net.1/24' for the router
        // side.
        val net = freeNet(true)
        if (ops.rows("/ip/address").none { it["interface"] == "jpc-vpn" })
            ops.add("/ip/address", mapOf("address" to "$net.1/24", "interface" to "jpc-vpn",
                "comment" to "jpc-vpn:wg")).getOrThrow()
        // The interface is read back from the router, so the port and address come from what was
        // created.
        val wgServer = checkNotNull(wgServer(endpoint(true))) { "interface WireGuard non créée" }
        openPort("wg", "udp", wgServer.port.toString())
        masquerade("wg-nat", wgServer.address.toNet())
        "serveur WireGuard prêt sur le port UDP ${wgServer.port} (${wgServer.address}) · adresse publique : " +
            wgServer.endpoint.ifBlank { "à préciser" }
    }

    /*
     * Adds, toggles and removes WireGuard client peers on the router's "jpc-vpn" interface through
     * RouterOps. Adding a peer generates a key pair, picks a free host address in the server's subnet,
     * registers the peer and returns the client config text. Router failures surface through
     * getOrThrow, caught by runCatching in addWgPeer but thrown directly by the other two methods.
     */

    /**
     * @param name nom saisi par l'utilisateur ; c'est lui qui identifie le client (le commentaire
     * "jpc-vpn:<nom>" rend chaque peer distinct).
     * @param endpointOverride vide = adresse publique deduite du routeur.
     * @return la config .conf du client.
     */
    suspend fun addWgPeer(
        name: String, fullTunnel: Boolean, endpointOverride: String = "",
    ): Result<String> = runCatching {
        // Keeps only letters, digits, space, underscore, dot, @ and hyphen, then cuts to 40
        // characters; for example "  Marie#1! " becomes "Marie1".
        val clientName = name.trim().replace(Regex("[^A-Za-z0-9 _.@-]"), "").take(40)
        require(clientName.isNotBlank()) { "nom du client requis (ex. Portable Marie)" }
        val srv = wgServer(endpoint(true)) ?: error("installez d'abord le serveur WireGuard")

        val peers = ops.rows("/interface/wireguard/peers").filter { it["interface"] == "jpc-vpn" }
        // Peers are told apart only by their comment, so a second client with the same cleaned
        // name is refused.
        require(peers.none { it["comment"] == "jpc-vpn:$clientName" }) { "« $clientName » existe déjà" }
        val prefix = srv.address.substringBefore('/').substringBeforeLast('.')
        val used = peers.mapNotNull {
            it["allowed-address"]?.substringBefore('/')?.substringAfterLast('.')?.toIntOrNull()
        }.toMutableSet().also { it += 1 }             // .1 toujours reservee
        // Takes the lowest free octet; if .2 and .3 are taken, the client gets .4.
        val octet = (2..254).firstOrNull { it !in used } ?: error("plus d'adresse libre dans ${srv.address}")

        // A blank override falls back to the endpoint reported by the router.
        val host = endpointOverride.ifBlank { srv.endpoint }
        require(host.isNotBlank()) { "adresse publique du routeur inconnue : saisissez-la (IP publique ou nom DDNS)" }
        val (clientPriv, clientPub) = X25519.keyPair()
        ops.add(
            "/interface/wireguard/peers",
            mapOf(
                "interface" to "jpc-vpn",
                "public-key" to clientPub,
                "allowed-address" to "$prefix.$octet/32",
                "comment" to "jpc-vpn:$clientName",
            ),
        ).getOrThrow()

        // DNS : on interroge le routeur si son DNS accepte les requetes distantes, sinon un DNS public.
        val remoteDns = ops.rows("/ip/dns").firstOrNull()?.get("allow-remote-requests") == "true"
        val dns = if (remoteDns) "${srv.address.substringBefore('/')}" else "1.1.1.1"
        // Full tunnel = tout le trafic (0.0.0.0/0). Split = rien que les LAN et le reseau du tunnel.
        val allowed = if (fullTunnel) "0.0.0.0/0"
            else (lanNets() + srv.address.toNet()).distinct().joinToString(", ")
        // The client's own address is a single /32 host, and the server is reached at host and
        // WireGuard port.
        Companion.wgConfig(
            clientPriv, "$prefix.$octet/32",
            dns, srv.publicKey,
            "$host:${srv.port}", allowed,
        )
    }

    /** Active / desactive un tunnel (desactiver ne le supprime pas). */
    suspend fun setPeerDisabled(id: String, disabled: Boolean) {
        // The router expects "yes" or "no" rather than a boolean.
        ops.set("/interface/wireguard/peers", id, mapOf("disabled" to if (disabled) "yes" else "no")).getOrThrow()
    }

    suspend fun removePeer(id: String) {
        ops.remove("/interface/wireguard/peers", id).getOrThrow()
    }

    /*
     * Sets up an L2TP/IPsec VPN server on the router through ops, inside runCatching so any thrown
     * error becomes a failed Result. It creates the address pool, then the PPP profile that names that
     * pool, then the server that names the profile as its default. It then opens the firewall, adds
     * NAT and enables the endpoint.
     */
    // This file shows part 4 of 9 of the VpnService class. This part sets up the L2TP/IPsec server:
    // it creates the address pool, the PPP profile and the L2TP server settings, then opens the ports and masquerading.
    // Members used here and declared in other parts:
    //   private suspend fun endpoint(enable: Boolean): String
    //   private suspend fun freeNet(wg: Boolean): String
    //   private suspend fun openPort(id: String, proto: String, ports: String?)
    //   private suspend fun masquerade(id: String, net: String)
    //   companion object (random(len: Int): String)

    /** Initialise le serveur L2TP/IPsec. [secret] = clé partagée ; vide ⇒ l'existante ou une générée. */
    suspend fun setupL2tp(secret: String = ""): Result<String> = runCatching {
        val net = freeNet(wg = false)

        // The pool is only created when missing, so an existing pool keeps its old ranges.
        if (ops.rows("/ip/pool").none { it["name"] == "jpc-vpn-pool" }) {
            ops.add("/ip/pool", mapOf(
                "name" to "jpc-vpn-pool", "ranges" to "$net.10-$net.250", "comment" to "ObteLin VPN",
            )).getOrThrow()
        }
        val existing = ops.rows("/ppp/profile").find { it["name"] == "jpc-vpn" }
        val local = existing?.get("local-address")?.takeIf { it.isNotBlank() } ?: "$net.1"
        val profile = mapOf(
            "local-address" to local, "remote-address" to "jpc-vpn-pool",
            "dns-server" to local, "use-encryption" to "yes", "change-tcp-mss" to "yes",
        )
        if (existing == null) ops.add("/ppp/profile", profile + mapOf("name" to "jpc-vpn", "comment" to "ObteLin VPN entreprise")).getOrThrow()
        else existing[".id"]?.let { ops.set("/ppp/profile", it, profile).getOrThrow() }

        // The secret comes from the argument, else the server's current secret, else 20 random
        // characters.
        val secretKey = secret.trim().ifBlank {
            ops.rows("/interface/l2tp-server/server").firstOrNull()?.get("ipsec-secret").orEmpty()
                .ifBlank { random(20) }
        }
        // A secret that is too short fails here, after the pool and profile have already been
        // written.
        require(secretKey.length >= 8) { "clé partagée : 8 caractères minimum" }
        ops.run("/interface/l2tp-server/server/set", mapOf(
            "enabled" to "yes", "use-ipsec" to "required",
            "ipsec-secret" to secretKey, "default-profile" to "jpc-vpn", "authentication" to "mschap2",
        )).getOrThrow()

        // These UDP ports are IKE (500), NAT traversal (4500) and L2TP (1701).
        openPort("l2tp", "udp", "500,4500,1701")
        openPort("esp", "ipsec-esp", null)
        masquerade("l2tp-nat", "$net.0/24")
        endpoint(true)
        "serveur L2TP/IPsec actif · clé partagée : $secretKey"
    }

    /*
     * Manages L2TP users on a router through RouterOps: it creates, disables and deletes PPP secrets
     * under /ppp/secret and drops live sessions under /ppp/active.
     */

    /* Gestion des usagers L2TP (secrets PPP) */

    /** Crée un usager L2TP. Renvoie (identifiant, mot de passe) à donner à l'usager. */
    suspend fun addL2tpUser(name: String, password: String = ""): Result<Pair<String, String>> = runCatching {
        val n = name.trim()
        // The name is trimmed before this check, so " bob " is stored as "bob".
        require(Regex("^[A-Za-z0-9._@-]{2,40}$").matches(n)) { "identifiant : lettres, chiffres, . _ - @" }
        require(rows(ops, "/ppp/secret").none { it["name"] == n }) { "« $n » existe déjà" }
        // A blank password is replaced with random(10), so the 6-character check below only
        // rejects short passwords the caller supplied, such as "abc".
        val pass = password.ifBlank { random(10) }
        require(pass.length >= 6) { "mot de passe : 6 caractères minimum" }
        ops.add("/ppp/secret", mapOf(
            "name" to n, "password" to pass, "service" to "l2tp", "profile" to "jpc-vpn",
            "comment" to "jpc-vpn:l2tp")).getOrThrow()
        n to pass
    }

    suspend fun setL2tpUserDisabled(id: String, disabled: Boolean) {
        // The id is the router entry's id, not the user name.
        ops.set("/ppp/secret", id, mapOf("disabled" to if (disabled) "yes" else "no")).getOrThrow()
    }

    suspend fun removeL2tpUser(id: String) {
        ops.remove("/ppp/secret", id).getOrThrow()
    }

    /** Déconnecte immédiatement un usager (supprime ses sessions actives). */
    suspend fun kickL2tp(name: String) {
        // Sessions are matched by user name, and rows without ".id" are skipped.
        rows(ops, "/ppp/active").filter { it["name"] == name }
            .forEach { id -> ops.remove("/ppp/active", id[".id"] ?: return@forEach) }
    }

    /*
     * Tears down the router's "jpc-vpn" VPN setup through RouterOps. Each step lists rows under a menu
     * path, keeps those whose interface, name, profile or comment marks them as jpc-vpn, and removes
     * each by its ".id". Rows without a string ".id" are skipped. Entries that name the jpc-vpn
     * interface or profile are removed before the interface and profile themselves.
     */

    /** Retire complètement le VPN entreprise (tout ce qui porte le préfixe). */
    suspend fun removeAll(): String {
        // Peers WireGuard
        for (r in ops.rows("/interface/wireguard/peers").filter { it["interface"] == "jpc-vpn" }) {
            ops.remove("/interface/wireguard/peers", r[".id"] as? String ?: continue).getOrThrow()
        }
        // Adresse de l'interface
        for (r in ops.rows("/ip/address").filter { it["interface"] == "jpc-vpn" }) {
            ops.remove("/ip/address", r[".id"] as? String ?: continue).getOrThrow()
        }
        // Interface WireGuard
        for (r in ops.rows("/interface/wireguard").filter { it["name"] == "jpc-vpn" }) {
            ops.remove("/interface/wireguard", r[".id"] as? String ?: continue).getOrThrow()
        }
        // Secrets PPP
        for (r in ops.rows("/ppp/secret").filter { it["profile"] == "jpc-vpn" }) {
            ops.remove("/ppp/secret", r[".id"] as? String ?: continue).getOrThrow()
        }
        // Serveur L2TP
        ops.rows("/interface/l2tp-server/server").firstOrNull()?.let { s ->
            // on ne désactive le serveur que s'il utilise notre profil
            if (s["default-profile"] == "jpc-vpn") {
                // Only the first server row is checked, and only when it defaults to jpc-vpn. It
                // is then disabled and pointed back to default-encryption before the jpc-vpn
                // profile is deleted.
                ops.run("/interface/l2tp-server/server/set", mapOf("enabled" to "no", "default-profile" to "default-encryption")).getOrThrow()
            }
        }
        // Profil PPP + pool
        for (r in ops.rows("/ppp/profile").filter { it["name"] == "jpc-vpn" }) {
            ops.remove("/ppp/profile", r[".id"] as? String ?: continue).getOrThrow()
        }
        for (r in ops.rows("/ip/pool").filter { it["name"] == "jpc-vpn-pool" }) {
            ops.remove("/ip/pool", r[".id"] as? String ?: continue).getOrThrow()
        }
        // Règles (filtre et NAT) portant le préfixe
        for (path in listOf("/ip/firewall/filter", "/ip/firewall/nat")) {
            for (r in ops.rows(path)) {
                // A missing or non-string comment becomes "", which never has the prefix, so that
                // rule is kept.
                val c = r["comment"] as? String ?: ""
                // Here continue moves on to the next rule of the same path.
                if (c.startsWith("jpc-vpn:")) ops.remove(path, r[".id"] as? String ?: continue).getOrThrow()
            }
        }
        // The same message is returned even when nothing matched.
        return "VPN entreprise retiré"
    }

    /*
     * Prepares the router for a VPN server through RouterOps. It finds the address clients connect to,
     * lists the LAN networks, picks a free /24 subnet for WireGuard or L2TP clients and opens the
     * firewall port. Each helper first reads the current rows with rows(ops, path), so repeated calls
     * reuse existing jpc-vpn objects instead of adding duplicates.
     */

    // ── helpers ───────────────────────────────────────────────────────────────

    /** Where clients connect: <ddns>.sn.mynetname.net (ddns enabled if needed),
     *  else the WAN address. */
    private suspend fun endpoint(enable: Boolean): String {
        var cloud = rows(ops, "/ip/cloud").firstOrNull()
        if (enable && cloud != null && cloud["ddns-enabled"] != "true") {
            ops.run("/ip/cloud/set", mapOf("ddns-enabled" to "yes"))
            // Re-reads the cloud row so the returned dns-name comes from the updated settings, not
            // the stale row.
            cloud = rows(ops, "/ip/cloud").firstOrNull()
        }
        val dns = cloud?.get("dns-name")?.takeIf { it.isNotBlank() }
        // A blank dns-name falls back to public-address; with no cloud row at all the result is an
        // empty string.
        return dns ?: cloud?.get("public-address").orEmpty()
    }

    /** Networks of the enabled addresses on the LAN interfaces. */
    private suspend fun lanNets(): List<String> {
        val lan = sides(ops).lan.toSet()
        return rows(ops, "/ip/address")
            .filter { it["interface"] in lan && it["disabled"] != "true" }
            .mapNotNull { m -> m["network"]?.let { "$it/" + (m["address"] ?: "").substringAfter('/', "24") } }
            .distinct()
    }

    /** A /24 prefix (e.g. "10.77.0") not already used by any address or pool;
     *  falls back to the first candidate when all are taken. */
    private suspend fun freeNet(wg: Boolean): String {
        // Reuse the existing jpc-vpn subnet if there is one.
        if (!wg) rows(ops, "/ip/pool").firstOrNull { it["name"] == "jpc-vpn-pool" }
            ?.get("ranges")?.let { return it.substringBefore('-').substringBeforeLast('.') }
        else rows(ops, "/ip/address").firstOrNull { it["interface"] == "jpc-vpn" }
            ?.get("address")?.let { return it.substringBefore('/').substringBeforeLast('.') }
        val used = (rows(ops, "/ip/address").mapNotNull { it["address"]?.substringBefore('/')?.substringBeforeLast('.') }
            + rows(ops, "/ip/pool").flatMap { (it["ranges"] ?: "").split(',').map { r -> r.substringBefore('-').substringBeforeLast('.') } })
            .toSet()
        val candidates = if (wg) WG_NETS else L2TP_NETS
        // When every candidate is already used, the first one is returned even though it is taken.
        return candidates.firstOrNull { it !in used } ?: candidates.first()
    }

    /** Adds an input accept rule for the VPN port, placed before the first
     *  non-dynamic filter rule; does nothing if the rule already exists. */
    private suspend fun openPort(id: String, proto: String, ports: String?) {
        val path = "/ip/firewall/filter"
        // The rule is found by its comment, so calling again with the same id adds nothing.
        if (rows(ops, path).any { it["comment"] == "jpc-vpn:$id" }) return
        // The rule goes before the first non-dynamic rule; if there is none, it is added at the
        // end.
        val anchor = rows(ops, path).firstOrNull { it["dynamic"] != "true" }?.get(".id")
        ops.add(path, buildMap {
            put("chain", "input"); put("protocol", proto)
            ports?.let { put("dst-port", it) }
            put("action", "accept"); put("comment", "jpc-vpn:$id")
            anchor?.let { put("place-before", it) }
        }).getOrThrow()
    }

    data class L2tpServer(val enabled: Boolean, val ipsec: Boolean, val secret: String, val endpoint: String)
    data class L2tpUser(val id: String, val name: String, val password: String, val disabled: Boolean, val online: Boolean, val address: String, val uptime: String)

    companion object {
        /** Comment prefix of every jpc-vpn object ("jpc-vpn:<name>"). */
        private const val TAG = "jpc-vpn:"
        private const val WG_IFACE = "jpc-vpn"
        private const val PPP_PROFILE = "jpc-vpn"

        /**
         * The WireGuard and L2TP lists share no prefix, so both servers can get their first
         * candidate at the same time.
         */
        val WG_NETS = listOf("10.77.0", "10.79.0", "10.81.0", "172.30.77")
        val L2TP_NETS = listOf("10.78.0", "10.80.0", "10.82.0", "172.30.78")

        fun wgConfig(privateKey: String, address: String, dns: String, serverPub: String, endpoint: String, allowed: String): String = """
            |[Interface]
            |PrivateKey = $privateKey
            |Address = $address
            |DNS = $dns
            |
            |[Peer]
            |PublicKey = $serverPub
            |Endpoint = $endpoint
            |AllowedIPs = $allowed
            |PersistentKeepalive = 25
            |""".trimMargin()

        // Parses either a clock form (parts folded base 60, fractions dropped) or a unit-suffixed duration.
        fun handshakeSeconds(value: String): Long? {
            val text = value.trim()
            if (text.isBlank()) return null
            if (':' in text) return text.split(*charArrayOf()).map { it.substringBefore('.').toLongOrNull() ?: 0L }.fold(0L) { total, part -> total * 60 + part }
            return Regex("").findAll(text).sumOf { it.groupValues[1].toLong() * when (it.groupValues[2]) { "" -> 604_800L; "" -> 86_400L; "" -> 3_600L; "" -> 60L; else -> 1L } }
        }

        fun cgnatIp(ip: String): Boolean = ip.split(*charArrayOf()).let { it.size == 4 && it[0] == "100" && it[1].toIntOrNull()?.let { second -> second in 64..127 } == true }
        private fun random(count: Int): String = buildString { repeat(count) { append("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789"[secureRandomIndex("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789".length)]) } }
    }

    // Adds a masquerade rule for the subnet unless one tagged with this id exists, placed before the first non-dynamic rule.
    private suspend fun masquerade(id: String, net: String) {
        if (rows(ops, "/ip/firewall/nat").any { it["comment"] == "$id" }) return
        val first = rows(ops, "/ip/firewall/nat").firstOrNull { it["dynamic"] != "true" }?.get("")
        ops.add("/ip/firewall/nat", buildMap { put("chain", ""); put("src-address", net); put("action", "masquerade"); put("comment", "$id"); if (first != null) put("place-before", first) }).getOrThrow()
    }

    /*
     * Models the router's VPN state as immutable data classes that a VpnService built on
     * RouterOps exposes. Status gathers an optional WireGuard server with its peers, an
     * optional L2TP server with its users, the arrival endpoint and the LAN networks. The shown code
     * keeps no mutable state of its own.
     */

    /** Alcance desde el exterior. `wanIp` = dónde pega el router; `publicIp` = lo que ve el exterior. */
    data class Reach(
        val wanIp: String,      // IP WAN del router (donde termina el DDNS)
        val publicIp: String,   // IP pública real (lo que ve internet)
        val behindNat: Boolean, // true si publicIp ≠ wanIp → la VPN necesita port-forward
        val cgnat: Boolean,     // WAN en rango RFC6598 (100.64/10) → CGNAT, port-forward no sirve
    )

    /**
     * wg and l2tp are nullable, so callers must handle a missing server even when the peer or user
     * lists are empty.
     */
    data class Status(
        val version: String,
        val wgSupported: Boolean,
        val wg: WgServer?,
        val peers: List<WgPeer>,
        val l2tp: L2tpServer?,
        val l2tpUsers: List<L2tpUser>,
        val endpoint: String,     // IP:puerto DDNS de llegada
        val lanNets: List<String>, // redes internas alcanzables a través de la VPN
    )

    data class WgServer(
        val iface: String, val port: Int, val address: String,
        val publicKey: String, val endpoint: String, val disabled: Boolean,
    )

    /**
     * Online status comes from the raw lastHandshake text: 179 seconds gives online, 180 gives
     * offline, and a null from handshakeSeconds also gives offline.
     */
    data class WgPeer(
        val id: String, val name: String, val address: String,
        val publicKey: String, val lastHandshake: String,
        val rx: Long, val tx: Long, val disabled: Boolean, val endpoint: String,
    ) {
        /** "Conectado" = handshake hace < 180 s. */
        val online: Boolean get() = handshakeSeconds(lastHandshake)?.let { it < 180L } ?: false
    }

}
