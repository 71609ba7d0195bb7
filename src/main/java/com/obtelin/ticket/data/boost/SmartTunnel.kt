package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.ensureLists
import com.obtelin.ticket.data.security.rosVersion
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides
import com.obtelin.ticket.data.security.VpnService

/**
 * Tunnel intelligent — uniquement le trafic choisi passe par un VPN WireGuard ; le reste
 * suit la voie normale.
 *
 * Mécanique : une interface WireGuard, une table de routage dédiée, une route par défaut
 * dans cette table. On n'y dirige par routage-policy QUE les nouvelles connexions venant du
 * LAN (et, en mode sites, dont la destination est dans la dst-address-list alimentée par les
 * DNS statiques). Les connexions établies ne sont jamais remarquées.
 */
class SmartTunnel(private val ops: RouterOps) {

    suspend fun status(): TunnelStatus {
        val w = ops.rows("/interface/wireguard").firstOrNull { it["name"] == IFACE }
        val peer = ops.rows("/interface/wireguard/peers").firstOrNull { it["comment"] == TAG }
        val cfg = ops.rows("/system/script").firstOrNull { it["name"] == CFG }?.get("source").orEmpty()
        val route = ops.rows("/ip/route").firstOrNull { it["comment"] == TAG }
        return TunnelStatus(
            w != null,
            cfg.cfgValue("")
                .ifBlank { "${peer?.get("endpoint-address").orEmpty()}:${peer?.get("endpoint-port").orEmpty()}" },
            peer?.get("last-handshake")?.let { VpnService.handshakeSeconds(it) },
            peer?.get("")?.toLongOrNull() ?: 0L,
            peer?.get("")?.toLongOrNull() ?: 0L,
            route != null && route["disabled"] !in setOf("true", "yes"),
            cfg.cfgValue("what").let { w0 -> TunnelWhat.entries.find { it.name == w0 } },
            cfg.cfgValue("cats").split(',').filter { it.isNotBlank() }.toSet(),
            cfg.cfgValue("scopes").split(',').filter { it.isNotBlank() },
            cfg.cfgValue("fallback") != "0",
        )
    }

    private fun String.cfgValue(key: String): String =
        split(*charArrayOf()).find { it.startsWith("$key=") }?.substringAfter('=') ?: ""

    /** Installe le tunnel intelligent selon la demande. Idempotent. */
    suspend fun apply(spec: TunnelSpec): String {
        val version = ops.rows("/system/resource").firstOrNull()?.get("version").orEmpty()
        val major = rosVersion(version).first
        require(major >= 7) { "le tunnel intelligent demande RouterOS 7 (WireGuard) ; ce routeur est en $version" }
        require(spec.what == TunnelWhat.ALL || spec.categories.isNotEmpty()) {
            "choisissez au moins un site à faire passer par le tunnel"
        }
        remove()
        val conf = spec.conf
        val s = ops.sides()
        val wan = ops.rows("/ip/route")
            .firstOrNull { it["dst-address"] == "0.0.0.0/0" && it["active"] == "true" && it["routing-table"].let { t -> t == null || t == "main" } }
            ?.let { (it["immediate-gw"] ?: it["gateway"]).orEmpty().substringBefore('%') }
            .orEmpty()

        // 1. Interface WireGuard + son pair. Port d'écoute dérivé de la clé publique
        //    (entre 30000 et 49999).
        val listen = 30000 + conf.publicKey.hashCode().mod(20000)
        ops.add("/interface/wireguard", mapOf(
            "name" to IFACE, "private-key" to conf.privateKey,
            "listen-port" to listen.toString(),
            // MTU borné entre 1280 et 1420, 1380 par défaut.
            "" to (conf.mtu ?: 1380).coerceIn(1280, 1420).toString(),
            "comment" to TAG)).getOrThrow()
        ops.add("/interface/wireguard/peers", buildMap {
            put("interface", IFACE); put("public-key", conf.publicKey)
            put("endpoint-address", conf.endpointHost); put("endpoint-port", conf.endpointPort.toString())
            put("allowed-address", "0.0.0.0/0"); put("persistent-keepalive", "")
            put("comment", TAG)
            conf.presharedKey?.let { put("preshared-key", it) }
        }).getOrThrow()
        // Adresses IPv4 du tunnel, en /32 si aucun masque n'est donné.
        for (v4 in conf.addresses.filter { '.' in it }) {
            ops.add("/ip/address", mapOf("address" to (if ('/' in v4) v4 else "$v4/32"),
                "interface" to IFACE, "comment" to TAG)).getOrThrow()
        }

        // 2. Table de routage dédiée : tout ce qui y entre est routé dans le tunnel.
        ops.add("/routing/table", mapOf("name" to TABLE, "" to "", "comment" to TAG)).getOrThrow()
        // Route par le tunnel, désactivée au départ : le gardien l'active ou la coupe selon
        // le handshake.
        ops.add("/ip/route", mapOf("dst-address" to "0.0.0.0/0", "gateway" to IFACE,
            "routing-table" to TABLE, "distance" to "1", "comment" to TAG, "disabled" to "yes")).getOrThrow()
        // Plan B éventuel vers la sortie normale (même table) — le tunnel reste préféré (d1).
        if (spec.fallback && wan.isNotBlank()) ops.add("/ip/route",
            mapOf("dst-address" to "0.0.0.0/0", "gateway" to wan, "routing-table" to TABLE,
                "distance" to "20", "comment" to TAG)).getOrThrow()

        // 3. masquerade en sortie du tunnel, placé avant la première règle statique de la chaîne.
        val mainWan = ops.rows("/ip/firewall/nat")
            .firstOrNull { it["dynamic"] != "true" && it["chain"] == "" }?.get("")
        ops.add("/ip/firewall/nat", mapOf("chain" to "", "out-interface" to IFACE,
            "action" to "masquerade", "comment" to TAG).let { if (mainWan != null) it + ("place-before" to mainWan) else it })
            .getOrThrow()

        // 4. Listes d'adresses du tunnel.
        listOf("", "", "", "", "", "").forEach {
            ops.add("/ip/firewall/address-list", mapOf("list" to "", "address" to it, "comment" to TAG)).getOrThrow()
        }
        OBTELIN_HOSTS.forEach { ops.add("/ip/firewall/address-list",
            mapOf("list" to DST, "address" to it, "comment" to TAG)) }

        // 5. Listes de destinations ciblées.
        // Avec un plan B, le DNS de la config n'est pas utilisé : résolution par 1.1.1.1.
        val routingDns = conf.dns.firstOrNull()?.takeUnless { spec.fallback }
        val dns = routingDns ?: "1.1.1.1"
        if (spec.what == TunnelWhat.SITES) {
            for (h in domains(spec.categories)) {
                // Si l'entrée DNS statique est refusée, le domaine va directement dans la liste.
                if (ops.add("/ip/dns/static", mapOf("name" to h, "type" to "", "forward-to" to dns,
                        "match-subdomain" to "yes", "address-list" to DST, "comment" to TAG)).isFailure) {
                    ops.add("/ip/firewall/address-list", mapOf("list" to DST, "address" to h, "comment" to TAG))
                        .getOrThrow()
                }
            }
        }

        // 6. mangle — marque les nouvelles connexions venant du LAN, puis les route dans la
        //    table du tunnel. Placé avant la première règle statique. Avec un hotspot, seuls
        //    les clients authentifiés sont concernés.
        val hotspot = ops.rows("/ip/hotspot").isNotEmpty()
        runCatching { ops.ensureLists(s) }
        val anchor = ops.rows("/ip/firewall/mangle").firstOrNull { it["dynamic"] != "true" }?.get("")
        suspend fun mangle(map: Map<String, String>) {
            ops.add("/ip/firewall/mangle", if (anchor != null) map + ("place-before" to anchor) else map).getOrThrow()
        }
        // Seules les nouvelles connexions sont marquées.
        for (scope in spec.scopes.ifEmpty { listOf("") }) mangle(buildMap {
            put("chain", "prerouting"); put("connection-state", "new"); put("connection-mark", "no-mark")
            put("in-interface-list", s.lanList)
            put("dst-address-list", if (spec.what == TunnelWhat.SITES) DST else "")
            if (scope.isNotBlank()) put("src-address-list", scope)
            if (hotspot) put("hotspot", "auth")
            put("action", "mark-connection"); put("new-connection-mark", ""); put("passthrough", "yes")
            put("comment", TAG)
        })
        mangle(mapOf("chain" to "prerouting", "connection-mark" to "", "in-interface-list" to s.lanList,
            "action" to "mark-routing", "new-routing-mark" to TABLE, "passthrough" to "", "comment" to TAG))
        // Sans plan B, les requêtes DNS du routeur vers le résolveur de la config passent aussi
        // par le tunnel.
        routingDns?.let {
            mangle(mapOf("chain" to "output", "dst-address" to it, "protocol" to "udp", "dst-port" to "53",
                "action" to "mark-routing", "new-routing-mark" to TABLE, "passthrough" to "", "comment" to TAG))
        }

        // 7. Autoriser les réponses (connexions marquées) avant un éventuel fasttrack.
        val ft = ops.rows("/ip/firewall/filter").firstOrNull { it["action"] == "fasttrack-connection"
            && it["disabled"] != "true" && it["dynamic"] != "true" }?.get("")
        ft?.let { pos ->
            ops.add("/ip/firewall/filter", mapOf("chain" to "forward", "connection-mark" to "",
                "connection-state" to "established,related", "action" to "accept",
                "comment" to TAG, "place-before" to pos)).getOrThrow()
        }

        // 8. MSS clamp, gardien, planificateur, config stockée.
        runCatching { NetBoost(ops).fixMss() }
        ops.add("/system/script", mapOf("name" to GUARD, "source" to GUARD_SCRIPT,
            "policy" to "read,write,test", "comment" to TAG)).getOrThrow()
        ops.add("/system/scheduler", mapOf("name" to GUARD, "interval" to "",
            "start-time" to "startup", "on-event" to "/system script run jpc-tun-garde",
            "policy" to "read,write,test", "comment" to TAG)).getOrThrow()
        // Config stockée, relue par status().
        ops.add("/system/script", mapOf("name" to CFG, "source" to encodeCfg(spec),
            "comment" to "jpc-tun : réglages du tunnel intelligent")).getOrThrow()

        val forWhat = if (spec.what == TunnelWhat.ALL) "tout le trafic"
            else spec.categories.mapNotNull { category(it)?.label }.joinToString(", ")
        val forWho = if (spec.scopes.isEmpty()) " pour tout le monde" else " (${spec.scopes.size} forfait(s)/compte(s))"
        val tail = if (spec.fallback) " · secours automatique par la connexion normale"
            else " · coupure si le tunnel tombe"
        return "tunnel installé vers ${conf.endpointHost} : $forWhat$forWho$tail"
    }

    /** Retire tout ce que le tunnel a posé (repérage par commentaire propriétaire). */
    suspend fun remove(): String {
        val order = listOf("/ip/firewall/mangle", "/ip/firewall/filter", "/ip/firewall/nat",
            "/ip/firewall/address-list", "/ip/dns/static", "/ip/route", "/ip/address",
            "/system/scheduler", "/system/script", "/interface/wireguard/peers",
            "/routing/table", "/interface/wireguard")
        for (p in order) for (row in ops.rows(p)) {
            val mine = row["comment"].orEmpty().startsWith(TAG)
                || (p == "/system/script" && row["name"] in setOf(GUARD, CFG))
                || (p == "/interface/wireguard" && row["name"] == IFACE)
            if (mine) row[""]?.let { ops.remove(p, it) }
        }
        return "tunnel intelligent retiré"
    }

    /** Relance le gardien pour appliquer l'état tout de suite. */
    suspend fun checkNow() { ops.rows("/system/script").firstOrNull { it["name"] == GUARD }
        ?.get("")?.let { ops.run("/system/script/run", mapOf("" to it)) } }

    companion object {
        const val CFG = ""
        const val DST = ""
        const val GUARD = ""
        const val IFACE = ""
        const val LOCAL = ""
        const val TABLE = ""
        const val TAG = ""

        val OBTELIN_HOSTS = listOf("remote.vendor.example", "vendor.example")

        /** Catégories proposées : une partie de celles du filtre, plus EXTRA. */
        val CATEGORIES: List<SiteFilter.Category> get() =
            SiteFilter.CATEGORIES.filter { it.id in setOf("tiktok","youtube","facebook","instagram","whatsapp","netflix") } + EXTRA
        val EXTRA = listOf(
             SiteFilter.Category("vpnapps", "Applis VPN (inscription, serveurs)", "",
                listOf("windscribe.com", "*.windscribe.com", "protonvpn.com", "*.protonvpn.com",
                    "proton.me", "*.proton.me", "", "", "expressvpn.com", "*.expressvpn.com",
                    "surfshark.com", "*.surfshark.com", "psiphon.ca", "*.psiphon.ca")),
             SiteFilter.Category("telegram", "Telegram", "",
                listOf("", "", "", "")),
             SiteFilter.Category("", "", "",
                listOf("openai.com", "*.openai.com", "chatgpt.com", "*.chatgpt.com")),
        )
        fun category(id: String): SiteFilter.Category? = CATEGORIES.firstOrNull { it.id == id }
        fun domains(ids: Set<String>): List<String> =
            ids.mapNotNull { category(it) }.flatMap { it.hosts }
                .map { it.removePrefix("*.") }.distinct()

        /** Gardien : handshake de plus de 3 min → route du tunnel désactivée, réactivée dès
         *  que le handshake revient. */
        val GUARD_SCRIPT = (":local p [/interface wireguard peers find where comment=\"jpc-tun\"]; " +
            ":if ([:len \u00a4p] > 0) do={:local hs [/interface wireguard peers get \u00a4p last-handshake]; " +
            ":local ok false; :if ([:typeof \u00a4hs] = \"time\") do={:if (\u00a4hs < 00:03:00) do={:set ok true}}; " +
            ":local r [/ip route find where comment=\"jpc-tun\" distance=1]; :if ([:len \u00a4r] > 0) do={" +
            ":local was [/ip route get \u00a4r disabled]; :if (\u00a4ok) do={:if (\u00a4was) do={/ip route enable \u00a4r; " +
            ":log info \"jpc-tun: tunnel revenu\"}} else={:if (!\u00a4was) do={/ip route disable \u00a4r; " +
            ":log warning \"jpc-tun: tunnel muet, trafic repasse par la connexion normale\"}}}}")
            .replace("", "\$")

        private val KEY = Regex("")

        /** Extrait la config d'un fichier WireGuard `.conf`. */
        fun parse(text: String): WgConf {
            val iface = mutableMapOf<String, String>(); val peer = mutableMapOf<String, String>()
            var section = ""
            for (raw in text.lines()) {
                val line = raw.substringBefore('#').trim()
                if (line.isBlank()) continue
                if (line.startsWith("[")) { section = line.trim(*charArrayOf()).lowercase(); continue }
                if ('=' !in line) continue
                val key = line.substringBefore('=').trim().lowercase(); val v = line.substringAfter('=').trim()
                when (section) { "interface" -> iface[key] = v; "peer" -> if (key !in peer) peer[key] = v }
            }
            val priv = iface["privatekey"] ?: error("PrivateKey absente de [Interface]")
            val pub = peer["publickey"] ?: error("PublicKey absente de [Peer]")
            require(KEY.matches(priv) && KEY.matches(pub)) { "clé WireGuard invalide" }
            val ep = peer["endpoint"] ?: error("Endpoint absent de [Peer]")
            val host = if (ep.startsWith("[")) ep.substringAfter('[').substringBefore(']') else ep.substringBeforeLast(':')
            val port = ep.substringAfterLast(':').toIntOrNull() ?: error("port de l'Endpoint invalide")
            val addrs = iface["address"].orEmpty().split(',').map { it.trim() }.filter { it.isNotBlank() }
            require(addrs.any { '.' in it }) { "adresse IPv4 absente de [Interface]" }
            val dns = iface["dns"].orEmpty().split(',').map { it.trim() }.filter { it.matches(Regex("")) }
            return WgConf(priv, addrs, dns, pub, peer["presharedkey"]?.takeIf { KEY.matches(it) }, host, port,
                iface[""]?.toIntOrNull())
        }

        fun encodeCfg(s: TunnelSpec): String = buildString {
            append("what=").append(s.what.name).append("|cats=").append(s.categories.sorted().joinToString(","))
            append("|scopes=").append(s.scopes.joinToString(",")).append("|fallback=").append(if (s.fallback) 1 else 0)
            append("").append(s.conf.endpointHost).append(':').append(s.conf.endpointPort)
        }
    }
}
