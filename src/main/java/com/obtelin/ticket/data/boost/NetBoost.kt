/*
 * Diagnoses a RouterOS router's Internet link through RouterOps and applies repairs. It reads rows
 * for the WAN address, default route, DHCP client, mangle, DNS, firewall and queues. examine turns
 * this into an ordered list of NetCheck items, and each item's fixId points to a repair: fixMss,
 * fixDns, setDoh, disableRule or boost. Separately, probe times fetches made from the router, and
 * interpret turns the results into one message, using the first target as the reference. boost,
 * status and removeBoost all rely on the TAG prefix to create, find and delete their queues and
 * queue types.
 */
package com.obtelin.ticket.data.boost

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.data.security.rosVersion
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides
import kotlinx.datetime.Clock

/**
 * L'assistant réseau : analyse la connexion Internet du routeur, repère les
 * règles du routeur qui bloquent des sites ou des VPN, sonde l'accès aux sites
 * depuis le routeur et installe une file d'attente (CAKE ou PCQ) contre la
 * saturation.
 */
class NetBoost(private val ops: RouterOps) {
    companion object {
        /**
         * Prefix for queue tree names and comments, queue type names and the MSS rule comment;
         * status and removeBoost match on it, so queues installed under an earlier value would no
         * longer be found or removed.
         */
        const val TAG = "jpc-boost"

        /**
         * Compared as strings to dst-port tokens; in blockingRules 443 never marks a rule as VPN
         * blocking on its own, only as QUIC when the protocol is UDP.
         */
        val VPN_PORTS: Set<String> = setOf("500", "4500", "1194", "1701", "1723", "51820", "443")

        /**
         * Order matters: interpret treats the first entry as the reference (its failure means the
         * router is offline) and only the remaining entries as possibly blocked sites.
         */
        val PROBES: List<Pair<String, String>> = listOf(
            "Google (témoin)" to "https://www.google.com/generate_204",
            "TikTok" to "https://www.tiktok.com/",
            "TikTok (vidéos)" to "https://www.tiktokv.com/",
            "YouTube" to "https://www.youtube.com/",
            "WhatsApp" to "https://web.whatsapp.com/",
            "Windscribe (VPN)" to "https://windscribe.com/",
            "Proton VPN" to "https://protonvpn.com/",
        )

        /** Forfaits Starlink et profils génériques : nom -> (réception, envoi) en Mbps. */
        val STARLINK_PRESETS: List<Pair<String, Pair<Double, Double>>> = listOf(
            "Starlink Standard" to (120.0 to 15.0),
            "Starlink Mini / Roam" to (60.0 to 8.0),
            "Starlink Prioritaire" to (220.0 to 25.0),
            "Fibre 50" to (50.0 to 25.0),
            "4G" to (20.0 to 5.0),
        )

        /** "3ms500us" -> 4 ms. */
        fun pingMs(v: String?): Long? {
            // A null input is mapped to empty so the blank test covers both cases.
            val s = v ?: ""
            if (s.isBlank()) return null
            // Each unit is searched independently and an absent unit counts as 0: "3ms500us" gives
            // ms=3, us=500, so 3 + 1000/1000 = 4; "800us" gives 0 + 1300/1000 = 1; a value with
            // neither unit, such as "5s", returns null.
            val ms = Regex("(\\d+)ms").find(s)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            val us = Regex("(\\d+)us").find(s)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            if (ms == 0L && us == 0L) return null
            // Integer division, so adding 500 rounds half a millisecond up.
            return ms + (us + 500) / 1000  // arrondi à la ms près
        }

        /** Débit Mbps -> format RouterOS (25M, 440k). */
        fun rate(mbps: Double): String =
            if (mbps >= 1.0) "${mbps.toLong()}M" else "${(mbps * 1000).toLong()}k"
    }

    /**
     * Empty when no resource row or no version field; callers hand it to rosVersion and compare
     * the first component with 7.
     */
    private suspend fun version(): String =
        ops.rows("/system/resource").firstOrNull()?.get("version") ?: ""

    // ---- Analyse ------------------------------------------------------

    suspend fun examine(): NetDiagnosis {
        val version = version()
        val ros7 = rosVersion(version).first >= 7
        // sides.wan is the set of WAN interface names that the address and DHCP client lookups
        // match against.
        val sides = ops.sides()

        // IP du WAN
        val wanIps = ops.rows("/ip/address").filter { it["disabled"] != "true" }
        val wanIp = wanIps.firstOrNull { it["interface"] in sides.wan }
            ?.get("address")?.substringBefore('/') ?: ""

        // Passerelle active
        val routes = ops.rows("/ip/route")
        // Only an active default route counts; inactive or more specific routes are ignored.
        val dflt = routes.firstOrNull { it["dst-address"] == "0.0.0.0/0" && it["active"] == "true" }
        // immediate-gw is preferred over gateway, and anything after '%' is dropped so only the
        // address remains.
        val gw = (dflt?.get("immediate-gw") ?: dflt?.get("gateway") ?: "").substringBefore('%')

        // Passerelle donnée par le DHCP-client du WAN
        val dhcps = ops.rows("/ip/dhcp-client")
        // First DHCP client on a WAN interface, whether enabled or not; its gateway is the
        // fallback used in the returned diagnosis.
        val dhcp = dhcps.firstOrNull { it["interface"] in sides.wan }
        val dhcpGw = dhcp?.get("gateway") ?: ""

        val isp = when {
            // Without a WAN address no other classification is attempted.
            wanIp.isBlank() -> Isp.UNKNOWN
            // Starlink : la passerelle du DHCP-client ou de la route est 100.64.0.1.
            dhcpGw == "100.64.0.1" || gw.startsWith("100.64.0.1") -> Isp.STARLINK
            VpnService.cgnatIp(wanIp) -> Isp.CGNAT
            // The 172 pattern only accepts a second octet from 16 to 31, so 172.32.x.x falls
            // through to PUBLIC.
            wanIp.startsWith("192.168.") || wanIp.startsWith("10.") ||
                Regex("^172\\.(1[6-9]|2\\d|3[01])\\.").containsMatchIn(wanIp) -> Isp.PRIVATE
            else -> Isp.PUBLIC
        }

        // Latence MESURÉE maintenant (ping depuis le routeur).
        val latencyMs = latency()

        // Checks are appended in a fixed order: mss, dns, optional doh, own, optional cgnat,
        // boost, optional ping.
        val checks = mutableListOf<NetCheck>()

        // ---- MSS / PMTU ----
        val mangle = ops.rows("/ip/firewall/mangle")
        // Any enabled change-mss rule in any chain counts; fixMss applies the same test, so after
        // a fix this check turns OK.
        val mssOk = mangle.any { it["action"] == "change-mss" && it["disabled"] != "true" }
        checks += if (mssOk) NetCheck(
            "mss", "Taille des paquets (MSS) ajustée", CheckState.OK,
            "Les envois de vidéos et les VPN ne restent pas bloqués à cause de la taille des paquets.",
        ) else NetCheck(
            "mss", "Taille des paquets (MSS) non ajustée",
            if (isp == Isp.STARLINK || isp == Isp.CGNAT) CheckState.BAD else CheckState.WARN,
            "Cause fréquente sur Starlink et en PPPoE : TikTok qui ne publie pas, VPN qui se connecte puis n'affiche rien, pages à moitié chargées.",
            fix = "mss",
        )

        // ---- DNS ----
        val dns = ops.rows("/ip/dns").firstOrNull() ?: emptyMap()
        // Takes the first digit run of cache-size, e.g. "2048KiB" gives 2048; a missing value
        // gives 0, which then falls under the 4096 threshold.
        val cache = Regex("(\\d+)").find(dns["cache-size"] ?: "")?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        // Static and dynamic servers are joined and blanks dropped, so either source alone is
        // enough; both empty gives an empty list.
        val servers = (dns["servers"] ?: "") + "," + (dns["dynamic-servers"] ?: "")
        val serverList = servers.split(',').filter { it.isNotBlank() }
        // Any non-blank use-doh-server value counts as DoH being configured.
        val dohConfigured = dns["use-doh-server"].orEmpty().isNotBlank()
        // First match wins: no servers and no DoH is BAD; otherwise a cache below 4096 warns even
        // with servers; the OK label shows at most three servers, or "DoH" when the list is empty.
        checks += when {
            serverList.isEmpty() && !dohConfigured -> NetCheck(
                "dns", "Aucun serveur DNS", CheckState.BAD,
                "Les sites ne s'ouvrent pas par leur nom.", fix = "dns",
            )
            cache < 4096 -> NetCheck(
                "dns", "Cache DNS petit (${cache} Ko)", CheckState.WARN,
                "Un cache plus grand rend l'ouverture des sites plus rapide pour tous les clients.", fix = "dns",
            )
            else -> NetCheck(
                "dns", "DNS : ${serverList.take(3).joinToString(", ").ifBlank { "DoH" }}", CheckState.OK,
                "Cache ${cache} Ko" + if (dohConfigured) " · DNS chiffré (DoH) actif" else "",
            )
        }
        // Added alongside the dns check rather than replacing it, and only on RouterOS 7.
        if (!dohConfigured && ros7) checks += NetCheck(
            "doh", "DNS non chiffré", CheckState.INFO,
            "Si certains sites sont bloqués par le DNS du fournisseur ou du pays, le DNS chiffré (DoH) les rend à nouveau joignables.",
            fix = "doh",
        )

        // ---- Le pare-feu DU ROUTEUR bloque-t-il TikTok/VPN ? ----
        val own = blockingRules()
        // The found rules travel in the check's rules field, so each one can later be passed to
        // disableRule.
        checks += if (own.isEmpty()) NetCheck(
            "own", "Le routeur ne bloque ni TikTok ni les VPN", CheckState.OK,
            "Aucune règle du pare-feu ne vise ces sites ou les ports des VPN.",
        ) else NetCheck(
            "own", "${own.size} règle(s) du routeur bloquent des sites ou des VPN", CheckState.WARN,
            "Avant d'accuser le fournisseur : ces règles du routeur lui-même peuvent expliquer le blocage.",
            fix = "own", rules = own,
        )

        // ---- CGNAT / sans IP publique : les VPN entrants ne passeront jamais ----
        if (isp == Isp.STARLINK || isp == Isp.CGNAT) {
            // Informational only: no fixId, so no repair is offered.
            checks += NetCheck(
                "cgnat", "Adresse partagée (CGNAT)", CheckState.INFO,
                "Les VPN qui ATTENDENT une connexion entrante (serveur L2TP, redirection de port) ne marchent pas ; les VPN sortants (WireGuard, applis VPN) oui. Le tunnel intelligent passe par une connexion sortante.",
            )
        }

        // ---- File d'attente intelligente (CAKE) ----
        val boost = status()
        // status() is active as soon as any tagged queue tree exists; a missing booster is BAD
        // only on STARLINK.
        checks += if (boost.active) NetCheck(
            "boost", "Booster actif (${boost.kind})", CheckState.OK,
            "Latence maîtrisée même quand quelqu'un télécharge, partage équitable entre clients.",
        ) else NetCheck(
            "boost", "Pas de protection contre la saturation",
            if (isp == Isp.STARLINK) CheckState.BAD else CheckState.WARN,
            "Dès qu'un client télécharge, la latence explose et tout le monde rame (très marqué sur Starlink). Le booster règle ça.",
            fix = "boost",
        )

        // Skipped when latency() returns null; above 150 ms the check warns.
        if (latencyMs != null) checks += NetCheck(
            "ping", "Latence vers Internet : $latencyMs ms",
            if (latencyMs > 150) CheckState.WARN else CheckState.OK,
            if (latencyMs > 150) "Latence élevée au repos : vérifiez l'antenne (obstructions) ou la ligne." else "Latence normale au repos.",
        )

        // The reported gateway falls back to the DHCP client's gateway when no active default
        // route was found.
        return NetDiagnosis(isp, wanIp, gw.ifBlank { dhcpGw }, sides.wan,
            ros7, version, latencyMs, checks)
    }

    /** Latence moyenne : ping 1.1.1.1 depuis le routeur. */
    suspend fun latency(): Long? = runCatching {
        // A failed call throws inside runCatching, so latency() returns null instead of
        // propagating the error.
        val rows = ops.call("/ping", mapOf("address" to "1.1.1.1", "count" to "4")).getOrThrow()
        // Prefers the last row carrying avg-rtt; otherwise averages the per-reply time values,
        // e.g. 10 and 13 ms give 11 after truncation; no parseable value gives null.
        rows.lastOrNull { it["avg-rtt"] != null }?.get("avg-rtt")?.let { pingMs(it) }
            ?: rows.mapNotNull { pingMs(it["time"]) }.takeIf { it.isNotEmpty() }?.let { it.average().toLong() }
    }.getOrNull()

    // ---- Règles du routeur qui bloquent TikTok / VPN ----

    suspend fun blockingRules(): List<BlockingRule> {
        val found = mutableListOf<BlockingRule>()
        // Both the filter and raw tables are scanned; the path is stored in each result so
        // disableRule writes to the right table.
        for (chain in listOf("/ip/firewall/filter", "/ip/firewall/raw")) {
            for (r in ops.rows(chain)) {
                // Disabled rules (either "true" or "yes") and dynamic rules are skipped.
                if (r["disabled"] in setOf("true", "yes") || r["dynamic"] == "true") continue
                val action = r["action"] ?: ""
                // Only dropping actions are considered; accept and other actions are never
                // reported.
                if (action !in setOf("drop", "reject", "tarpit")) continue
                val ch = r["chain"] ?: ""
                // Only forward and prerouting rules, which act on client traffic, are inspected;
                // input-chain rules are not reported.
                if (ch !in setOf("forward", "prerouting")) continue

                // Split on commas only, so a range such as "1000-2000" stays one token and never
                // matches a VPN port.
                val ports = (r["dst-port"] ?: "").split(',').map { it.trim() }
                // The first matching criterion names the reason, so order matters: e.g. TCP
                // dst-port "443,1194" yields "ports VPN 443,1194". A rule matching nothing gives
                // null and is skipped.
                val reason = when {
                    !r["tls-host"].isNullOrBlank() -> "site ${r["tls-host"]}"
                    !r["layer7-protocol"].isNullOrBlank() -> "filtre layer7 ${r["layer7-protocol"]}"
                    !r["content"].isNullOrBlank() -> "contenu « ${r["content"]} »"
                    // Tested before VPN ports, so UDP "443,500" is reported as QUIC.
                    r["protocol"] == "udp" && "443" in ports -> "QUIC (UDP 443)"
                    ports.any { it in VPN_PORTS && it != "443" } ->
                        "ports VPN " + ports.filter { it in VPN_PORTS }.joinToString(",")
                    r["protocol"] in setOf("gre", "ipsec-esp", "ipsec-ah") ->
                        "protocole ${r["protocol"]}"
                    else -> null
                } ?: continue

                val comment = r["comment"] ?: ""
                // The summary appends the source address list and the comment; appCreated flags
                // rules whose comment starts with jpc-flt or jpc-sf.
                found += BlockingRule(
                    path = chain, id = r[".id"] ?: "",
                    summary = reason + (r["src-address-list"]?.let { " pour $it" } ?: "") +
                        if (comment.isNotBlank()) " — « $comment »" else "",
                    managed = comment.startsWith("jpc-flt") || comment.startsWith("jpc-sf"),
                )
            }
        }
        return found
    }

    /** Désactive (réversible) une règle du routeur. */
    suspend fun disableRule(r: BlockingRule): String {
        // Sets disabled rather than removing, so the rule and its id remain; a failed set throws
        // to the caller.
        ops.set(r.path, r.id, mapOf("disabled" to "yes")).getOrThrow()
        return "règle désactivée : ${r.summary}"
    }

    // ---- Vérification « depuis le routeur » (sonde réelle) ----

    /** Teste l'accès réel aux sites depuis le routeur (/tool/fetch). */
    suspend fun probe(targets: List<Pair<String, String>> = PROBES): List<Probe> {
        val ver = rosVersion(version())
        val ros7 = ver.first >= 7
        return buildList {
            for ((name, url) in targets) {
                // elapsed covers the whole call round trip as seen from here, not just the
                // router's fetch.
                val started = Clock.System.now().toEpochMilliseconds()
                val args = buildMap {
                    put("url", url)
                    put("check-certificate", "no")
                    // Either option avoids keeping the downloaded body; the option name depends on
                    // the major version.
                    if (ros7) put("output", "none") else put("keep-result", "no")
                }
                val res = ops.call("/tool/fetch", args)
                val elapsed = Clock.System.now().toEpochMilliseconds() - started
                // Empty when the call succeeded; otherwise the error text is searched for an HTTP
                // status.
                val msg = res.exceptionOrNull()?.message ?: ""
                // Reçu une réponse HTTP (même une erreur) = le réseau passe ;
                // sans code HTTP dans l'erreur, l'accès est bloqué.
                val ok = res.isSuccess || Regex("<[1-5]\\d\\d[ >]").containsMatchIn(msg)
                // Time is kept only for reachable targets; the message is cut to 120 characters.
                // An error containing "<404 " or "<404>" still counts as reachable.
                add(Probe(name, url, ok, if (ok) elapsed else null, msg.take(120)))
            }
        }
    }

    /** Message d'explication selon ce qui accroche. */
    fun interpret(p: List<Probe>, own: List<BlockingRule>): String {
        // The first probe is the reference and is excluded from the targets; an empty list leaves
        // blocked empty, so the "all respond" message is returned.
        val targets = p.drop(1)
        val blocked = targets.filter { !it.ok }
        return when {
            // A failed reference overrides every other case.
            p.firstOrNull()?.ok == false ->
                "Le routeur n'atteint pas Internet du tout : vérifiez la connexion avant tout (onglet Diagnostic & réparation)."
            blocked.isEmpty() ->
                "Tous les sites testés répondent depuis le routeur. Si un client n'y accède pas, la cause est sur son appareil ou dans une règle par forfait/compte."
            // Router rules are named before upstream blocking is suggested.
            own.isNotEmpty() ->
                "Inaccessibles : ${blocked.joinToString { it.name }}. Des règles du routeur peuvent en être la cause : vérifiez-les d'abord ci-dessus."
            else ->
                "Inaccessibles depuis le routeur : ${blocked.joinToString { it.name }}, alors qu'Internet fonctionne. Le blocage vient d'en amont (fournisseur ou pays) : le DNS chiffré règle les blocages par DNS ; sinon le tunnel intelligent fait passer ces sites par un autre chemin."
        }
    }

    // ---- Réparations automatiques ----

    suspend fun fixMss(): String {
        val mangle = ops.rows("/ip/firewall/mangle")
        // Same test as examine, so repeated calls add no duplicate rule.
        if (mangle.any { it["action"] == "change-mss" && it["disabled"] != "true" })
            return "MSS déjà ajusté"
        // Placée avant la première règle non dynamique du mangle.
        val args = mapOf(
            "chain" to "forward", "protocol" to "tcp", "tcp-flags" to "syn",
            "action" to "change-mss", "new-mss" to "clamp-to-pmtu", "passthrough" to "yes",
            "comment" to "jpc-boost:mss",
        ).let { a -> mangle.firstOrNull { it["dynamic"] != "true" }?.get(".id")?.let { a + ("place-before" to it) } ?: a }
        // Without a static mangle rule no place-before is sent and the rule is added at the
        // default position; errors throw, and boost swallows them.
        ops.add("/ip/firewall/mangle", args).getOrThrow()
        return "taille des paquets (MSS) ajustée automatiquement"
    }

    suspend fun fixDns(): String {
        val ver = rosVersion(version())
        val ros7 = ver.first >= 7
        val dns = ops.rows("/ip/dns").firstOrNull() ?: emptyMap()
        // Servers count as present from either the static or the dynamic list; existing servers
        // are never replaced.
        val hasServers = ((dns["servers"] ?: "") + "," + (dns["dynamic-servers"] ?: "")).split(',').any { it.isNotBlank() }
        val wanted = buildMap {
            put("allow-remote-requests", "yes")
            // RouterOS 7 takes the value with a unit suffix; RouterOS 6 takes a bare number.
            put("cache-size", if (ros7) "8192KiB" else "8192")
            put("cache-max-ttl", "1d")
            if (!hasServers) put("servers", "1.1.1.1,8.8.8.8")
        }
        // All settings go in one set call; failure throws.
        ops.run("/ip/dns/set", wanted).getOrThrow()
        return "DNS optimisé (cache 8 Mo" + (if (hasServers) "" else ", serveurs 1.1.1.1 et 8.8.8.8") + ")"
    }

    suspend fun setDoh(on: Boolean): String {
        val dns = ops.rows("/ip/dns").firstOrNull() ?: emptyMap()
        if (on) {
            // Only static servers are checked here, unlike fixDns; fallback servers are written
            // only when none are set.
            val hasServers = (dns["servers"] ?: "").split(',').any { it.isNotBlank() }
            val args = mutableMapOf(
                "use-doh-server" to "https://cloudflare-dns.com/dns-query",
                "verify-doh-cert" to "yes",
            )
            if (!hasServers) args["servers"] = "1.1.1.1,1.0.0.1"
            ops.run("/ip/dns/set", args).getOrThrow()
            return "DNS chiffré (Cloudflare DoH) activé"
        }
        // Disabling clears the DoH URL with an empty string and leaves the servers as they are.
        ops.run("/ip/dns/set", mapOf("use-doh-server" to "")).getOrThrow()
        return "DNS chiffré désactivé"
    }

    // ---- File d'attente intelligente (CAKE ou PCQ) ----

    suspend fun status(): BoostStatus {
        /** "31M" / "440k" / "25000000" -> Mbps. */
        fun mbps(s: String?): Double? {
            // Uses the first digit run, and the suffix picks the scale: "440k" gives 0.44, "31M"
            // gives 31.0, "25000000" gives 25.0; no digits gives null, and "1.5M" reads as 1.0.
            val num = Regex("(\\d+)").find(s ?: "")?.groupValues?.get(1)?.toDoubleOrNull() ?: return null
            return when {
                s!!.endsWith("k") -> num / 1000.0
                s.endsWith("M") -> num
                else -> num / 1_000_000.0
            }
        }

        // The prefix match catches every tree boost creates, whatever its suffix.
        val mine = ops.rows("/queue/tree").filter { (it["comment"] ?: "").startsWith(TAG) }
        if (mine.isEmpty()) return BoostStatus(false, null, null, "", emptyList())
        // Only the first up tree is read; the download limit is shared between the local networks,
        // so their trees' limits are summed.
        val up = mine.firstOrNull { it["comment"] == "$TAG:up" }
        val downs = mine.filter { it["comment"] == "$TAG:down" }.mapNotNull { mbps(it["max-limit"]) }
        // Read from the download type: "cake" is shown as CAKE, and anything else is uppercased,
        // e.g. "pcq" becomes "PCQ"; missing gives "".
        val kind = ops.rows("/queue/type").firstOrNull { it["name"] == "$TAG-down" }?.get("kind") ?: ""
        // lanSides collects the parents of every tagged tree, upload trees included.
        return BoostStatus(
            active = true,
            downMbps = downs.takeIf { it.isNotEmpty() }?.sum(),
            upMbps = mbps(up?.get("max-limit")),
            kind = if (kind == "cake") "CAKE" else kind.uppercase(),
            interfaces = mine.mapNotNull { it["parent"] }.distinct(),
        )
    }

    /** Installe une file d'attente par sens (CAKE sur RouterOS 7, PCQ sinon),
     * plafonnée à la part spec.shaping du débit de l'abonnement. */
    suspend fun boost(spec: BoostSpec): String {
        // Validated before removeBoost, so invalid rates leave an existing booster untouched.
        require(spec.downMbps in 0.5..10000.0 && spec.upMbps in 0.2..10000.0) { "débits invalides" }
        // Earlier tagged queues and types are removed first so the fixed names can be reused.
        removeBoost()
        val ver = rosVersion(version())
        val ros7 = ver.first >= 7
        val sides = ops.sides()
        // Checked after removeBoost, so failing here leaves no booster installed.
        require(sides.wan.isNotEmpty()) { "interface Internet introuvable" }
        // Réseaux locaux protégés : interfaces des hotspots et du LAN, hors WAN.
        val hotspots = ops.rows("/ip/hotspot").mapNotNull { it["interface"] }
        // Hotspot interfaces plus LAN interfaces, deduplicated, with any WAN interface excluded.
        val locals = (hotspots + sides.lan).distinct().filter { it !in sides.wan }
        require(locals.isNotEmpty()) { "réseau local introuvable" }
        // Rates are scaled by shaping and truncated by rate(): 120 × 0.9 = 108.0 gives "108M", 15
        // × 0.9 = 13.5 gives "13M", 1 × 0.8 gives "800k".
        val dl = rate(spec.downMbps * spec.shaping)
        val ul = rate(spec.upMbps * spec.shaping)

        if (!ros7) {
            // RouterOS 6 : PCQ, équité par appareil
            ops.add("/queue/type", mapOf(
                "name" to "$TAG-down", "kind" to "pcq",
                "pcq-classifier" to "dst-address", "pcq-rate" to "0",
            )).getOrThrow()
            // pcq-rate 0 leaves each sub-queue unlimited; the tree's max-limit does the capping.
            ops.add("/queue/type", mapOf(
                "name" to "$TAG-up", "kind" to "pcq",
                "pcq-classifier" to "src-address", "pcq-rate" to "0",
            )).getOrThrow()
        } else {
            // CAKE : nat=yes pour reconnaître les flux derrière le NAT, équité
            // par hôte dans chaque sens (dst en réception, src en envoi),
            // ack-filter en envoi.
            ops.add("/queue/type", mapOf(
                "name" to "$TAG-down", "kind" to "cake",
                "cake-diffserv" to "diffserv4", "cake-flowmode" to "dual-dsthost",
                "cake-nat" to "yes", "cake-bandwidth" to dl,
            )).getOrThrow()
            // Download and upload types differ only in host direction and the ack filter; both
            // carry their own bandwidth as well as the tree limit.
            ops.add("/queue/type", mapOf(
                "name" to "$TAG-up", "kind" to "cake",
                "cake-diffserv" to "diffserv4", "cake-flowmode" to "dual-srchost",
                "cake-nat" to "yes", "cake-ack-filter" to "filter",
                "cake-bandwidth" to ul,
            )).getOrThrow()
        }
        // Une file d'envoi par WAN, une file de réception par réseau local
        sides.wan.forEachIndexed { i, wan ->
            val sfx = if (i == 0) "" else "-${i}"
            // The first WAN gets the plain name, and later ones get "-1", "-2" and so on, keeping
            // names unique.
            ops.add("/queue/tree", mapOf(
                "name" to "$TAG-envoi$sfx", "parent" to wan, "max-limit" to ul,
                "queue" to "$TAG-up", "comment" to "$TAG:up",
            )).getOrThrow()
        }
        // Each local network gets its own download tree with an equal share of the dl limit.
        locals.forEachIndexed { i, loc ->
            val sfx = if (i == 0) "" else "-${i}"
            ops.add("/queue/tree", mapOf(
                "name" to "$TAG-reception$sfx", "parent" to loc,
                "max-limit" to rate(spec.downMbps * spec.shaping / locals.size),
                "queue" to "$TAG-down", "comment" to "$TAG:down",
            )).getOrThrow()
        }
        // Ajuste aussi le MSS, sans faire échouer le booster en cas d'erreur
        runCatching { fixMss() }
        // The engine name depends only on the version, matching the queue types created above.
        val engine = if (ros7) "CAKE" else "PCQ"
        // The percentage is truncated, e.g. shaping 0.85 gives "85 %".
        return "booster $engine actif : ${dl} en réception, ${ul} en envoi " +
            "(${(spec.shaping * 100).toInt()} % de l'abonnement, pour garder la main sur la file d'attente)" +
            if (locals.size > 1) " · ${locals.size} réseaux locaux" else ""
    }

    suspend fun removeBoost(): String {
        // Trees are removed before types because trees refer to the types by name; results of
        // remove are not checked.
        ops.rows("/queue/tree").filter { (it["comment"] ?: "").startsWith(TAG) }
            .forEach { it[".id"]?.let { id -> ops.remove("/queue/tree", id) } }
        // The "$TAG-" prefix matches both the "-down" and "-up" types.
        ops.rows("/queue/type").filter { (it["name"] ?: "").startsWith("$TAG-") }
            .forEach { it[".id"]?.let { id -> ops.remove("/queue/type", id) } }
        return "booster retiré"
    }

}
