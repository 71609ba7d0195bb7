/*
 * Audits a router's firewall, services and discovery settings into a scored list of findings, then
 * applies an optional hardening pass and lets callers undo it or manage blocked addresses. Every
 * read goes through rows and every write through RouterOps, so all state lives on the router:
 * rules are found again only by the TAG comment prefix, and blocked addresses only by list name.
 * harden arms a self-removing scheduler before it touches the filter, and confirm must follow once
 * access is verified, or the scheduler disables every tagged rule. removeAll and the blocking
 * methods rely on the same tags and list names, so changing a constant orphans entries installed
 * by an earlier run.
 */
package com.obtelin.ticket.data.security

import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.LocalTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Audite la topologie, installe un pare-feu "réseau protégé" et verrouille
 * l'administration distante.
 */
class NetworkSecurityService(private val ops: RouterOps) {

    /**
     * Severity of one finding; audit deducts 22 points for each RISK and 7 for each WARN from a
     * score of 100.
     */
    enum class Level { OK, WARN, RISK }

    /**
     * One audit finding; id groups findings on the same topic, and fix, when non-null, names a
     * remedial action as text, while null means the finding suggests none.
     */
    data class Check(val id: String, val title: String, val detail: String,
                     val level: Level, val fix: String? = null)

    /**
     * Switches read by harden, each gating its own block; remoteAdmin and portScan only take
     * effect when firewall is true, and bruteForce only adds rules when remoteAdmin is also true.
     */
    data class Options(
        val firewall: Boolean = true,
        val bruteForce: Boolean = true,
        val portScan: Boolean = true,
        val services: Boolean = true,
        val lanOnlyAdmin: Boolean = true,
        val remoteAdmin: Boolean = false,
        val forceDns: Boolean = false,
    )

    /** Audit complet, lecture seule. */
    suspend fun audit(): Audit {
        /**
         * The first resource row supplies version and board; an empty result becomes an empty map,
         * so both fall back to empty strings instead of failing.
         */
        val res = rows(ops, "/system/resource").firstOrNull().orEmpty()
        val version = res["version"].orEmpty()
        val board = res["board-name"].orEmpty()
        /**
         * Major and minor numbers taken from the version string drive the ver finding below.
         */
        val (major, minor) = rosVersion(version)

        /**
         * net tells which interfaces face the Internet (wan), which serve clients (lan), which do
         * both (overlap), and which interface-list names the rules should use.
         */
        val net = sides(ops)
        val filter = rows(ops, "/ip/firewall/filter")
        /**
         * applied in the result only says whether some filter rule carries our tag; whether
         * Internet traffic is actually blocked is judged separately below.
         */
        val fwActive = filter.any { it["comment"].orEmpty().startsWith("jpc-sec:") }
        /**
         * Protection counts only for an enabled, non-dynamic input drop rule on the WAN side,
         * matched by our list name, a list literally named WAN, the negation !LAN, or a single WAN
         * interface; disabled rules are skipped, so rules switched off by the rollback scheduler
         * read as unprotected.
         */
        val wanDropsInput = filter.any { r ->
            !(r["dynamic"] == "true" || r["disabled"] == "true") &&
                r["chain"] == "input" && r["action"] == "drop" &&
                (r["in-interface-list"].orEmpty() == net.wanList ||
                 r["in-interface-list"].orEmpty() == "WAN" ||
                 r["in-interface-list"].orEmpty() == "!LAN" ||
                 r["in-interface"] in net.wan)
        }

        val services = rows(ops, "/ip/service")
        /**
         * Lookup by service name; a missing service gives null, which the checks below treat like
         * a disabled one.
         */
        fun svc(name: String) = services.firstOrNull { it["name"] == name }
        val telnet = svc("telnet")
        val ftp = svc("ftp")
        val www = svc("www")
        val socks = rows(ops, "/ip/socks").firstOrNull()
        val bandwidth = rows(ops, "/tool/bandwidth-server").firstOrNull()
        val macServers = rows(ops, "/tool/mac-server").firstOrNull()
        val neighbor = rows(ops, "/ip/neighbor/discovery-settings").firstOrNull()
        val dns = rows(ops, "/ip/dns").firstOrNull()
        val users = rows(ops, "/user")
        val addrList = rows(ops, "/ip/firewall/address-list")
        /**
         * Counts entries on both automatic lists; manually blocked addresses are not included.
         */
        val blacklist = addrList.count { it["list"] == NetworkSecurityService.BLACKLIST || it["list"] == "jpc-scanners" }
        val cloud = rows(ops, "/ip/cloud").firstOrNull()

        val checks = mutableListOf<Check>()
        /**
         * Exactly one wan finding is produced: a missing WAN takes precedence over an overlap, and
         * an overlap over the OK summary.
         */
        if (net.wan.isEmpty()) {
            checks += Check("wan", "Accès Internet non identifié",
                "Aucune interface WAN trouvée (route par défaut, client DHCP, PPPoE) : " +
                "le pare-feu ne peut pas savoir d'où vient Internet.", Level.WARN)
        } else if (net.overlap.isNotEmpty()) {
            checks += Check("wan", "Internet et réseau local sur la même interface",
                "${net.overlap.joinToString()} reçoit Internet ET sert les clients : séparez le " +
                "port Internet (ex. ether1 hors du pont) pour pouvoir filtrer.", Level.WARN)
        } else {
            checks += Check("wan", "Accès Internet : ${net.wan.joinToString()}",
                "Réseau local : ${net.lan.joinToString().ifBlank { "—" }}", Level.OK)
        }

        /**
         * Judged by wanDropsInput rather than fwActive, so a matching drop rule that harden did
         * not create also counts as OK.
         */
        checks += if (wanDropsInput) Check("fw", "Pare-feu actif depuis Internet",
            "Les connexions non sollicitées venant d'Internet sont refusées.", Level.OK)
        else Check("fw", "Routeur ouvert depuis Internet",
            "Aucune règle ne refuse les connexions entrantes : n'importe qui peut tenter " +
                "de se connecter à Winbox, à l'API ou au DNS du routeur (attaques, " +
                "amplification DNS).", Level.RISK, "Activer le pare-feu")

        /**
         * Version thresholds: a major below 6, or major 6 with minor below 49, is RISK; for
         * example 6 and 48 gives RISK, 6 and 49 gives WARN, and any major above 6 is OK.
         */
        checks += when {
            major < 6 || (major == 6 && minor < 49) -> Check("ver",
                "RouterOS $version : version ancienne",
                "Des failles connues (ex. Winbox CVE-2018-14847) touchent les anciennes " +
                    "versions. Mettez à jour RouterOS.", Level.RISK)
            major == 6 -> Check("ver", "RouterOS $version",
                "Version 6 maintenue : la 7 apporte WireGuard et des correctifs récents.",
                Level.WARN)
            else -> Check("ver", "RouterOS $version", "Version récente.", Level.OK)
        }

        /**
         * A service counts as enabled only when disabled is exactly false; a missing row falls to
         * the OK branch.
         */
        if (telnet?.get("disabled") == "false")
            checks += Check("telnet", "Telnet activé",
                "Telnet envoie le mot de passe en clair sur le réseau.", Level.RISK,
                "Couper les services inutiles")
        else checks += Check("telnet", "Telnet coupé", "", Level.OK)

        /**
         * FTP is flagged only when it is enabled and has no address restriction; a restricted FTP
         * reads as OK.
         */
        if (ftp?.get("disabled") == "false" && ftp["address"].isNullOrBlank())
            checks += Check("ftp", "FTP ouvert à toutes les adresses",
                "Mot de passe en clair ; à réserver au réseau local.", Level.WARN,
                "Couper les services inutiles")
        else checks += Check("ftp", "FTP limité ou coupé", "", Level.OK)

        /**
         * The WebFig finding, like the DNS one below, exists only while no WAN input drop is found
         * and has no OK counterpart, so it vanishes instead of turning green.
         */
        if (www?.get("disabled") == "false" && www["address"].isNullOrBlank() && !wanDropsInput)
            checks += Check("www", "WebFig joignable depuis Internet",
                "L'interface web d'administration est exposée tant que le pare-feu " +
                    "n'est pas actif.", Level.WARN, "Activer le pare-feu")

        /**
         * One combined finding names whichever of the two is enabled; with both on, the detail
         * starts 'proxy SOCKS et serveur de test de débit'.
         */
        if (socks?.get("enabled") == "true" || bandwidth?.get("enabled") == "true")
            checks += Check("misc", "Services de test/proxy actifs",
                listOfNotNull(
                    "proxy SOCKS".takeIf { socks?.get("enabled") == "true" },
                    "serveur de test de débit".takeIf { bandwidth?.get("enabled") == "true" },
                ).joinToString(" et ") + " : inutiles en production, détournables.",
                Level.WARN, "Couper les services inutiles")
        else checks += Check("misc", "SOCKS et test de débit coupés", "", Level.OK)

        val mac = macServers?.get("allowed-interface-list").orEmpty()
        /**
         * An empty or 'all' value means no restriction; any other list name is reported verbatim
         * as OK.
         */
        if (mac.isBlank() || mac == "all")
            checks += Check("mac", "Accès MAC (Winbox par adresse MAC) sur toutes " +
                "les interfaces",
                "À limiter au réseau local : depuis le côté Internet du fournisseur, " +
                    "il permet de tenter une connexion.", Level.WARN,
                "Administration de secours limitée au LAN")
        else checks += Check("mac", "Accès MAC limité à « $mac »", "", Level.OK)

        val discover = neighbor?.get("discover-interface-list").orEmpty()
        if (discover.isBlank() || discover == "all")
            checks += Check("disc", "Le routeur s'annonce sur toutes ses interfaces",
                "La découverte (MNDP/LLDP) révèle modèle et version à quiconque est " +
                    "branché côté Internet.", Level.WARN, "Administration de secours limitée au LAN")
        else checks += Check("disc", "Découverte limitée à « $discover »", "", Level.OK)

        /**
         * When present this costs 22 points, so an open DNS alone drops the score to at most 78.
         */
        if (dns?.get("allow-remote-requests") == "true" && !wanDropsInput)
            checks += Check("dns", "DNS ouvert à Internet",
                "Le routeur répond aux requêtes DNS venant d'Internet : il peut servir " +
                    "à des attaques par amplification.", Level.RISK, "Activer le pare-feu")

        /**
         * Only the presence of a user named admin is checked, whatever that account's state.
         */
        if (users.any { it["name"] == "admin" })
            checks += Check("admin", "Compte « admin » présent",
                "Le nom par défaut est le premier essayé par les robots : créez un compte " +
                    "nominatif et désactivez « admin » (onglet Comptes & sécurité).", Level.WARN)

        /**
         * An OK-level finding, so it is listed without costing points.
         */
        if (blacklist > 0)
            checks += Check("bl", "$blacklist adresse(s) bloquée(s) automatiquement",
                "Tentatives de force brute ou scans de ports détectés et bloqués 24 h.",
                Level.OK)

        /**
         * Example: one RISK and two WARN findings cost 22 + 7 + 7 = 36, giving 64; five RISK
         * findings cost 110, and coerceIn clamps the result to 0.
         */
        val penalties = checks.sumOf {
            when (it.level) { Level.RISK -> 22; Level.WARN -> 7; else -> 0 }
        }
        /**
         * ddns is true only when the first cloud row reports ddns-enabled as true; a missing row
         * gives false.
         */
        return Audit(checks, (100 - penalties).coerceIn(0, 100), net, version, board,
            applied = fwActive, ddns = cloud?.get("ddns-enabled") == "true")
    }

    /**
     * Audit result: score ranges from 0 to 100, applied mirrors fwActive, and sides carries the
     * detected interfaces back with the findings.
     */
    data class Audit(
        val checks: List<Check>,
        val score: Int,
        val sides: NetSides,
        val version: String,
        val board: String,
        val applied: Boolean,
        val ddns: Boolean = false,
    )

    /**
     * Installe le pare-feu et les mesures de durcissement options par options.
     * Filet anti-blocage : planificateur autonome, supprimé seulement si
     * l'appelant confirme avoir recouvré l'accès.
     */
    suspend fun harden(options: Options, rollbackSeconds: Int = 180): Result<Pair<String, String?>> = runCatching {
        /**
         * Everything runs inside runCatching, so require, checkNotNull and any getOrThrow on a
         * failed add end as a failure carrying that message. A failure after arming leaves the
         * scheduler in place, so rules added so far are still disabled when it fires.
         */
        val net = sides(ops)
        val done = mutableListOf<String>()

        /**
         * Stays null unless the firewall block runs and the scheduler is armed; it becomes the
         * second half of the returned pair.
         */
        var rollbackName: String? = null
        if (options.firewall) {
            // Both preconditions are checked before anything is written, so a refused firewall
            // leaves the router unchanged.
            require(net.wan.isNotEmpty()) { "interface Internet (WAN) introuvable : pare-feu non appliqué" }
            require(net.overlap.isEmpty()) {
                "${net.overlap.joinToString()} sert à la fois Internet et le réseau " +
                    "local : séparez d'abord le port Internet"
            }
            // The scheduler is armed before any rule is removed or added, so even a rule set that
            // locks the caller out gets disabled after the delay, 180 seconds by default.
            rollbackName = armRollback(rollbackSeconds)
            checkNotNull(rollbackName) { "filet anti-blocage impossible (horloge du routeur " +
                "illisible ou droits insuffisants) : pare-feu non appliqué" }
            ensureLists(ops, net)

            // On repart d'un verrou vierge pour éviter les doublons.
            removeOurs()

            val wList = net.wanList
            val rules = mutableListOf<Map<String, String>>()

            // Règles communes, placées avant les règles existantes.
            rules += rule("input", "bl-in", "src-address-list" to BLACKLIST, "action" to "drop")
            // The blacklist drop sits before the accept for established traffic, so a newly listed
            // source also loses its open connections.
            rules += rule("input", "est-in", "connection-state" to "established,related,untracked",
                "action" to "accept")
            rules += rule("input", "inv-in", "connection-state" to "invalid", "action" to "drop")

            if (options.portScan) {
                // Un balayage de ports marque l'attaquant, pas n'importe quel client.
                rules += rule("input", "psd", "in-interface-list" to wList, "protocol" to "tcp",
                    "psd" to "21,3s,3,1", "action" to "add-src-to-address-list",
                    "address-list" to SCANNERS, "address-list-timeout" to "1d")
                // Drops anything whose source is on the scanner list, on any interface, until the
                // one-day entry timeout set above expires.
                rules += rule("input", "scan-drop", "src-address-list" to SCANNERS, "action" to "drop")
            }

            // ICMP is accepted from every side, WAN included, ahead of the final drops.
            rules += rule("input", "icmp", "protocol" to "icmp", "action" to "accept")

            if (options.remoteAdmin) {
                // Administration depuis Internet, limitée en débit si la force brute est surveillée.
                val l = mutableListOf("in-interface-list" to wList, "protocol" to "tcp",
                    "dst-port" to ADMIN_PORTS, "connection-state" to "new")
                // Only with brute-force protection does the accept carry a per-source rate limit;
                // without it, new admin connections from WAN are accepted unconditionally.
                if (options.bruteForce) l += "dst-limit" to "10/1m,30,src-address/5m"
                l += "action" to "accept"
                // The spread turns the collected pairs into the vararg that rule expects.
                rules += rule("input", "admin-ok", *l.toTypedArray())
                if (options.bruteForce) {
                    // Au-delà du débit autorisé, l'auteur va sur la liste noire.
                    rules += rule("input", "admin-bf", "in-interface-list" to wList,
                        "protocol" to "tcp", "dst-port" to ADMIN_PORTS,
                        "connection-state" to "new", "action" to "add-src-to-address-list",
                        "address-list" to BLACKLIST, "address-list-timeout" to "1d")
                }
            }

            // Trafic traversant (forward).
            rules += rule("forward", "bl-fw", "src-address-list" to BLACKLIST, "action" to "drop")
            rules += rule("forward", "est-fw", "connection-state" to "established,related,untracked",
                "action" to "accept")
            rules += rule("forward", "inv-fw", "connection-state" to "invalid", "action" to "drop")

            // Read after removeOurs, so firstManual is the first remaining static rule and never
            // one of the rules just deleted.
            val existing = rows(ops, "/ip/firewall/filter")
            val firstManual = existing.firstOrNull { it["dynamic"] != "true" }?.get(".id")
            suspend fun applyAll(list: List<Map<String, String>>) {
                for (r in list) {
                    // Every rule is placed before the same anchor, which keeps their order: adding
                    // A then B before X yields A, B, X. With no static rule at all, rules are
                    // appended.
                    val spec = if (firstManual != null) r + ("place-before" to firstManual) else r
                    ops.add(FILTER, spec).getOrThrow()
                }
            }
            // Rules are added one by one; a failed add stops the loop and leaves the earlier rules
            // in place under the armed scheduler.
            applyAll(rules)
            // Murs finaux ajoutés en fin de filtre, sans placement.
            ops.add(FILTER, rule("input", "wan-drop", "in-interface-list" to wList, "action" to "drop"))
                .getOrThrow()
            // The forward drop exempts destination-NAT connections, so port forwards keep working
            // while other new connections from WAN into the LAN are refused.
            ops.add(FILTER, rule("forward", "wan-fw", "in-interface-list" to wList,
                "connection-state" to "new", "connection-nat-state" to "!dstnat",
                "action" to "drop")).getOrThrow()
            done += "pare-feu : Internet (${net.wan.joinToString()}) ne peut plus ouvrir " +
                "de connexion vers le routeur ni vers le réseau local" +
                if (options.remoteAdmin) " (administration à distance autorisée, limitée contre la force brute)" else ""
            if (options.portScan) done += "scans de ports : l'auteur est bloqué 24 h"
        }

        // DNS : force tous les clients à passer par le DNS du routeur.
        if (options.forceDns && net.lan.isNotEmpty()) {
            // Earlier DNS redirects carrying the dns tag are removed first, so a rerun replaces
            // them instead of duplicating them.
            ensureLists(ops, net)
            rows(ops, NAT).filter { it["comment"].orEmpty().startsWith("${NetworkSecurityService.TAG}dns") }
                .forEach { it[".id"]?.let { id -> ops.remove(NAT, id) } }
            // One NAT rule per protocol, tagged dns-udp or dns-tcp, so both the cleanup above and
            // removeAll can find them.
            for (proto in listOf("udp", "tcp")) {
                ops.add(NAT, mapOf("chain" to "dstnat", "in-interface-list" to net.lanList,
                    "protocol" to proto, "dst-port" to "53", "action" to "redirect",
                    "to-ports" to "53", "comment" to "${NetworkSecurityService.TAG}dns-$proto")).getOrThrow()
            }
            done += "DNS : les clients passent obligatoirement par le DNS du routeur"
        }

        /**
         * Service changes do not depend on the firewall switch, and the rollback scheduler does
         * not cover them, since it only disables filter rules.
         */
        if (options.services) {
            // Services en clair et de test coupés ; FTP réservé au local.
            val services = rows(ops, "/ip/service")

            // Each service is changed only when the condition the audit flags still holds, so a
            // second run reports nothing for it.
            services.firstOrNull { it["name"] == "telnet" && it["disabled"] == "false" }?.get(".id")?.let {
                ops.set("/ip/service", it, mapOf("disabled" to "yes"))
                done += "telnet coupé"
            }
            services.firstOrNull { it["name"] == "ftp" && it["disabled"] == "false" && it["address"].isNullOrBlank() }?.get(".id")
                ?.let {
                    // FTP keeps running but is restricted to the private IPv4 ranges instead of
                    // being disabled.
                    ops.set("/ip/service", it, mapOf("address" to PRIVATE_NETS))
                    done += "FTP réservé aux réseaux privés"
                }
            // Unlike telnet and FTP, SOCKS and the bandwidth server are switched through a set
            // command on their single settings row, not by id.
            if (rows(ops, "/ip/socks").firstOrNull()?.get("enabled") == "true") {
                ops.run("/ip/socks/set", mapOf("enabled" to "no")); done += "proxy SOCKS coupé"
            }
            rows(ops, "/tool/bandwidth-server").firstOrNull()?.let { bw ->
                if (bw["enabled"] == "true") { ops.run("/tool/bandwidth-server/set", mapOf("enabled" to "no")); done += "serveur de test de débit coupé" }
            }
        }

        /**
         * Limiting MAC access and discovery to the LAN list needs at least one LAN interface;
         * otherwise this step is skipped without a message.
         */
        if (options.lanOnlyAdmin && net.lan.isNotEmpty()) {
            ensureLists(ops, net)
            val l = net.lanList
            // Winbox par adresse MAC + découverte : réseau local uniquement.
            ops.run("/tool/mac-server/set", mapOf("allowed-interface-list" to l))
            ops.run("/tool/mac-server/mac-winbox/set", mapOf("allowed-interface-list" to l))
            ops.run("/ip/neighbor/discovery-settings/set", mapOf("discover-interface-list" to l))
            done += "Winbox par MAC et découverte limités au réseau local ($l)"
        }

        /**
         * Entries are joined with a middle dot; when no option changed anything, the text is 'rien
         * à changer'.
         */
        Pair(done.joinToString(" · ").ifBlank { "rien à changer" }, rollbackName)
    }

    /** L'appelant valide que l'accès fonctionne : le filet est désarmé. */
    suspend fun confirm(token: String?) {
        // Removes every scheduler whose name starts with ROLLBACK, so all pending rollbacks are
        // disarmed, not only the latest.
        rows(ops, "/system/scheduler")
            .filter { it["name"].orEmpty().startsWith(ROLLBACK) }
            .forEach { it[".id"]?.let { id -> ops.remove("/system/scheduler", id) } }
    }

    /** Supprime toutes nos règles. Les adresses bloquées sont conservées. */
    suspend fun removeAll(): Int {
        // Order: rollback schedulers first, then tagged filter rules, then every tagged NAT rule;
        // the returned count covers filter rules only.
        confirm(null)
        val removed = removeOurs()
        rows(ops, NAT).filter { it["comment"].orEmpty().startsWith(TAG) }
            .forEach { it[".id"]?.let { id -> ops.remove(NAT, id) } }
        return removed
    }

    /** Adresses bloquées (liste noire, scans et blocages manuels). */
    suspend fun blocked(): List<BlockedIp> = rows(ops, "/ip/firewall/address-list")
        .filter { it["list"] == BLACKLIST || it["list"] == SCANNERS || it["list"] == MANUAL }
        .map { BlockedIp(it[".id"].orEmpty(), it["address"].orEmpty(), it["list"].orEmpty(),
            it["timeout"].orEmpty(), it["comment"].orEmpty()) }

    /** Débloquer à la main. */
    suspend fun unblock(id: String) {
        // The id is the BlockedIp.id listed by blocked; a failed removal is rethrown to the
        // caller.
        ops.remove("/ip/firewall/address-list", id).getOrThrow()
    }

    /** Bloquer à la main une adresse (ou un réseau). */
    suspend fun block(address: String, reason: String) {
        // The check is lexical only: four dot-separated groups of one to three digits with an
        // optional /nn suffix, so hostnames and IPv6 addresses are rejected.
        require(address.trim().matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}(/\\d{1,2})?$"))) { "adresse IPv4 invalide" }
        // The reason is cut to 60 characters, and a blank one is replaced by a default comment.
        ops.add("/ip/firewall/address-list", mapOf("list" to MANUAL, "address" to address.trim(),
            "comment" to reason.take(60).ifBlank { "bloqué depuis NetAdmin" })).getOrThrow()
        // Les règles de blocage manuel ne sont ajoutées qu'une fois, en tête du filtre.
        val manual = rows(ops, FILTER).filter { it["comment"].orEmpty().startsWith("${TAG}manual") }
        if (manual.any { it["comment"] == "${TAG}manual-in" }) {
            manual.filter { it["disabled"] == "true" }
                .forEach { it[".id"]?.let { id -> ops.set(FILTER, id, mapOf("disabled" to "no")) } }
            return
        }
        // The manual drops go in front of the first static rule, ahead of any accept, and their
        // manual tag keeps removeOurs from deleting them.
        val first = rows(ops, FILTER).firstOrNull { it["dynamic"] != "true" }?.get(".id")
        for (r in listOf(rule("input", "manual-in", "src-address-list" to MANUAL, "action" to "drop"),
                         rule("forward", "manual-fw", "src-address-list" to MANUAL, "action" to "drop"))) {
            ops.add(FILTER, if (first != null) r + ("place-before" to first) else r).getOrThrow()
        }
    }

    private suspend fun removeOurs(): Int {
        // Matches tagged rules except the manual-in and manual-fw pair, which survive both
        // re-hardening and removeAll.
        val ours = rows(ops, FILTER).filter {
            val c = it["comment"].orEmpty()
            c.startsWith(TAG) && !c.startsWith("${TAG}manual")
        }
        ours.forEach { it[".id"]?.let { id -> ops.remove(FILTER, id) } }
        // The count is of matching rows found, whatever each removal returned.
        return ours.size
    }

    /** Planificateur qui désactive nos règles après le délai, sauf confirmation. */
    private suspend fun armRollback(seconds: Int): String? {
        confirm(null) // jamais deux filets
        // Without a readable clock, or with a date or time that routerTimePlus cannot parse, null
        // is returned and harden aborts before changing any rule.
        val clock = rows(ops, "/system/clock").firstOrNull() ?: return null
        val at = clock["date"].orEmpty() to clock["time"].orEmpty()
        val fire = routerTimePlus(at.first, at.second, seconds) ?: return null
        // The name embeds the firing time without colons; a fire time of 14:05:30 gives
        // jpc-sec-filet140530, which keeps the ROLLBACK prefix that confirm and the event script
        // search for.
        val name = ROLLBACK + fire.second.replace(":", "")
        // The one-shot script disables every filter rule whose comment starts with TAG, manual
        // blocks included, then deletes all rollback schedulers, itself among them; rules are
        // disabled rather than removed.
        val added = ops.add("/system/scheduler", mapOf("name" to name, "start-date" to fire.first,
            "start-time" to fire.second, "interval" to "0s",
            "on-event" to "/ip firewall filter disable [find where comment~\"^$TAG\"]; " +
                "/system scheduler remove [find where name~\"^$ROLLBACK\"]",
            "policy" to "read,write,policy,test",
            "comment" to "NetAdmin : filet anti-blocage du pare-feu (supprimé dès confirmation)"))
        // Any add failure becomes null, which harden turns into a refusal.
        return if (added.exceptionOrNull() == null) name else null
    }

    /**
     * Builds the rule with chain first and comment last; any comment passed in kv is overwritten
     * by the tag plus id, which every tagged search relies on.
     */
    private fun rule(chain: String, id: String, vararg kv: Pair<String, String>): Map<String, String> {
        val m = linkedMapOf("chain" to chain)
        m.putAll(kv.toMap())
        m["comment"] = "${TAG}$id"
        return m
    }

    /**
     * One blocked address as read from the address list; missing fields become empty strings.
     */
    data class BlockedIp(val id: String, val address: String, val list: String,
                         val timeout: String, val comment: String)

    /**
     * These names and prefixes are written to the router, and earlier rules, lists and schedulers
     * are found by them alone, so renaming one leaves existing entries unmatched.
     */
    companion object {
        const val TAG = "jpc-sec:"
        const val BLACKLIST = "jpc-liste-noire"
        const val SCANNERS = "jpc-scanners"
        const val MANUAL = "jpc-bloque"
        const val FILTER = "/ip/firewall/filter"
        const val NAT = "/ip/firewall/nat"
        const val ROLLBACK = "jpc-sec-filet"
        const val ADMIN_PORTS = "8291,8728,8729,22,80,443"
        /**
         * The private IPv4 ranges, comma-separated, used as the FTP address restriction.
         */
        const val PRIVATE_NETS = "10.0.0.0/8,172.16.0.0/12,192.168.0.0/16"

        /**
         * Gère les deux formats de date de /system/clock :
         * « aaaa-mm-jj » et « mmm/jj/aaaa ».
         */
        private val MOIS = listOf(
            "jan", "feb", "mar", "apr", "may", "jun",
            "jul", "aug", "sep", "oct", "nov", "dec",
        )

        /**
         * Adds seconds to the router's local date and time and returns both in the input's date
         * format, or null if any part fails to parse.
         */
        fun routerTimePlus(date: String, time: String, seconds: Int): Pair<String, String>? {
            return runCatching {
                // ISO dates are parsed directly; otherwise the value splits on '/' into month
                // name, day and year, and an unknown month gives index -1, hence month 0, which
                // throws and yields null.
                val date0 = if (date.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$"))) {
                    // Format « aaaa-mm-jj ».
                    LocalDate.parse(date)
                } else {
                    // Format « mois/jour/année ».
                    val p = date.split('/')
                    LocalDate(p[2].toInt(), MOIS.indexOf(p[0].lowercase()) + 1, p[1].toInt())
                }
                // Fractional seconds after a dot are dropped before parsing.
                val t = LocalTime.parse(time.substringBefore('.'))
                // UTC only serves as the arithmetic frame: converting into and out of the same
                // zone adds the seconds with no offset, so the router's own zone is irrelevant.
                val zone = TimeZone.UTC // les deux membres sont dans le même fuseau
                // Example: 23:58:30 plus 180 seconds gives 00:01:30, and the date rolls over to
                // the following day.
                val out: LocalDateTime = (LocalDateTime(date0, t).toInstant(zone) +
                    seconds.toDuration(DurationUnit.SECONDS)).toLocalDateTime(zone)
                // The output keeps the input's format; in the month-name form the day is
                // zero-padded, and month number 3 maps to MOIS[2], mar.
                val outDate = if (date.matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")))
                    out.date.toString()
                else "${MOIS[out.date.monthNumber - 1]}/${out.date.dayOfMonth.toString().padStart(2, '0')}/${out.date.year}"
                // The time is always rebuilt as hh:mm:ss with zero padding and no fractional part.
                outDate to "${out.hour.toString().padStart(2, '0')}:" +
                    "${out.minute.toString().padStart(2, '0')}:" +
                    out.second.toString().padStart(2, '0')
            }.getOrNull()
        }
    }
}
