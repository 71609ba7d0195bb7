/*
 * Diagnoses why a router does not deliver its full Internet bandwidth and can repair much of what
 * it finds. diagnose reads RouterOS tables through the repository, can time a test download made
 * by the router itself, and collects Findings into a Report. fix then uses a Finding's id to
 * decide what to change, with the row id after the colon naming the RouterOS row. openFullBand
 * runs fix on every eligible finding of a report. rateMbps and maxLimitMbps turn RouterOS rate
 * strings into Mb/s for the threshold checks.
 */
package com.obtelin.ticket.data.speed

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * « Pourquoi je n'ai pas tout mon débit ? » : le diagnostic audite le routeur
 * et corrige, en trois couches :
 *  1. la LIGNE Internet : débit réel mesuré (téléchargement d'un fichier de
 *     test, le routeur fait le travail), port WAN à 10 ou 100 Mb/s,
 *     demi-duplex ;
 *  2. le PLAFOND du routeur : saturation CPU, absence de FastTrack
 *     (chaque paquet passe tout le pare-feu), modèles d'entrée de gamme ou
 *     à ports 100 Mb/s, déchargement matériel coupé, pare-feu IP sur le pont ;
 *  3. les LIMITES posées : files simples et arbres de files, profils hotspot,
 *     files parentes, baux DHCP, configuration Wi-Fi.
 * Chaque point remonte avec un bouton « Corriger » quand c'est réparable.
 */
class SpeedDoctor(private val repo: RouterRepository) {

    /**
     * Declaration order matters: Report sorts findings by this ordinal (OK first, BAD last), and
     * score weighs BAD and WARN.
     */
    enum class Level { OK, INFO, WARN, BAD }

    /** What a finding asks for: nothing, a note, a fix the app applies, or a fix by hand. */
    enum class Status { OK, INFO, FIXABLE, MANUAL }

    /** Where the bottleneck lies, the report's verdict. */
    enum class ProblemType(val label: String) {
        OK("Tout le débit passe"),
        SERVER_SIDE("La ligne Internet limite le débit"),
        ROUTER("Le routeur limite le débit"),
        LIMITS("Des limites brident tout le réseau"),
    }

    /**
     * id is either a plain kind ("leases", "link") or "kind:rowId" ("queue:*5"); fix parses that
     * shape, so new ids must follow it.
     */
    data class Finding(
        val id: String,
        val level: Level,
        val title: String,
        val detail: String,
        val fixLabel: String? = null,  // null = pas de correction automatique
    ) {
        val status: Status get() = when {
            level == Level.OK -> Status.OK
            level == Level.INFO -> Status.INFO
            fixLabel != null -> Status.FIXABLE
            else -> Status.MANUAL
        }
    }

    /**
     * Built only by diagnose; wan and wanRate are kept so that fix can act again on the Internet
     * port later.
     */
    data class Report(
        val board: String,
        val cpuLoad: Int,
        val cpuCount: Int,
        val measuredMbps: Double?,      // débit Internet réel mesuré (null si échec)
        val wan: String?,
        val wanRate: String,
        val findings: List<Finding>,
    ) {
        /**
         * Each BAD costs 30 and each WARN costs 12, with the result clamped to 0..100. One BAD and
         * two WARN give 100-30-24 = 46, and four BAD give -20, clamped to 0.
         */
        val score: Int get() = (100 - findings.sumOf {
            when (it.level) { Level.BAD -> 30; Level.WARN -> 12; else -> 0 }
        }).coerceIn(0, 100)

        /**
         * The caps set on the network come first, then the router itself, then the line (a slow
         * measure with nothing else to blame).
         */
        val problem: ProblemType get() {
            val kinds = findings.filter { it.level == Level.BAD || it.level == Level.WARN }.map { it.id.substringBefore(':') }
            return when {
                kinds.any { it in LIMIT_KINDS } -> ProblemType.LIMITS
                kinds.any { it in ROUTER_KINDS } -> ProblemType.ROUTER
                "speed" in kinds -> ProblemType.SERVER_SIDE
                else -> ProblemType.OK
            }
        }

        /** Measured speed, processor load and the number of points to fix, on one line. */
        val summary: String get() = listOfNotNull(
            measuredMbps?.let { "${(it * 10).toInt() / 10.0} Mb/s mesurés" },
            "processeur $cpuLoad % ($cpuCount cœur(s))",
            findings.count { it.status == Status.FIXABLE || it.status == Status.MANUAL }.let { "$it point(s) à corriger" },
        ).joinToString(" · ")
    }

    // ── Réseau via le routeur : mesure du débit Internet ──
    // Le routeur télécharge un fichier de test et mesure lui-même la vitesse :
    // ça teste la LIGNE que vit le routeur, pas le tuyau du téléphone.
    suspend fun measureDownload(bytes: Int = 10_000_000): Double? = runCatching {
        // The router does the download, and keep-result "no" keeps the file off its storage; any
        // failure of this call becomes null through getOrThrow inside runCatching.
        val rows = repo.callRaw(
            "/tool/fetch",
            mapOf(
                "url" to "https://speed.cloudflare.com/__down?bytes=$bytes",
                "keep-result" to "no",
                "check-certificate" to "no",
            ),
        ).getOrThrow()
        // Uses the last row marked finished; if there is none, it falls back to the last row of
        // any status, and with no rows at all it returns null.
        val result = rows.lastOrNull { it["status"] == "finished" } ?: rows.lastOrNull() ?: return@runCatching null
        // Without a duration field no speed can be derived.
        val duration = result["duration"] ?: return@runCatching null
        // If the duration can't be parsed, secs is 0.0 and the line below returns null.
        val secs = seconds(duration)
        // When present, downloaded is taken as KiB and multiplied by 1024; otherwise the requested
        // size is assumed.
        val sent = result["downloaded"]?.toDoubleOrNull()?.times(1024) ?: bytes.toDouble()
        // Example: 10,000,000 bytes in 5 s gives 80,000,000 bits / 5 / 1,000,000 = 16 Mb/s.
        if (secs <= 0) null else sent * 8 / secs / 1_000_000   // Mb/s
    }.getOrNull()

    /** "00:00:05.2", "5s", "1m2s", "450ms", "0h0m5.2s" -> secondes */
    private fun seconds(raw: String): Double {
        // Handles the h:m:s form first, so "00:01:05.2" gives 0*3600 + 1*60 + 5.2 = 65.2.
        Regex("""^(\d+):(\d+):(\d+(?:\.\d+)?)$""").find(raw)?.let {
            return it.groupValues[1].toInt() * 3600 + it.groupValues[2].toInt() * 60 + it.groupValues[3].toDouble()
        }
        var total = 0.0
        // "ms" comes before "m" and "s" in the alternation, so "450ms" gives 0.45 and not 450 min
        // plus a stray s. "1m2s" gives 60 + 2 = 62; text with no match returns 0.0.
        Regex("""(\d+(?:\.\d+)?)(ms|s|m|h)""").findAll(raw).forEach { m ->
            val v = m.groupValues[1].toDouble()
            total += when (m.groupValues[2]) { "ms" -> v / 1000; "m" -> v * 60; "h" -> v * 3600; else -> v }
        }
        return total
    }

    /**
     * With measure false, no download runs, measuredMbps is null and no speed finding is added;
     * all other checks still run in the order below.
     */
    suspend fun diagnose(measure: Boolean = true): Report {
        val findings = mutableListOf<Finding>()
        // Local helper so every check appends to the same list, which is sorted once at the end.
        fun add(id: String, level: Level, title: String, detail: String, fix: String? = null) {
            findings += Finding(id, level, title, detail, fix)
        }

        // Identité du routeur.
        val res = repo.listTable("/system/resource").getOrDefault(emptyList()).firstOrNull().orEmpty()
        // Board name feeds the substring matches against LIGHT_BOARDS and FAST_ETHERNET; it is
        // empty when the resource table can't be read.
        val board = res["board-name"].orEmpty()
        // Defaults to one core when the field is missing or not numeric; it is only shown in text.
        val cpuCount = res["cpu-count"]?.toIntOrNull() ?: 1

        val hotspots = repo.listTable("/ip/hotspot").getOrDefault(emptyList())
        // A hotspot counts as running when any row is not disabled; this changes how the FastTrack
        // check below is judged.
        val hotspotOn = hotspots.any { it["disabled"] != "true" }
        // Port WAN : le DHCP client lié, sinon la route active vers 0.0.0.0/0.
        val dhcp = repo.listTable("/ip/dhcp-client").getOrDefault(emptyList())
        val wan = dhcp.firstOrNull { it["status"] == "bound" }?.get("interface") ?: run {
            val route = repo.listTable("/ip/route").getOrDefault(emptyList())
                .firstOrNull { it["dst-address"] == "0.0.0.0/0" && it["active"] == "true" }
            route?.get("immediate-gw")?.substringAfter('%', "")?.takeIf { it.isNotBlank() }
        }

        // ── MESURE DU DÉBIT INTERNET (réel, via le routeur) ──
        val mbps: Double? = if (measure) measureDownload() else null
        // Charge CPU relue après la mesure, sinon celle de la première lecture.
        val samples = repo.listTable("/system/resource").getOrDefault(emptyList())
        // Read after the download on purpose, so the load reflects the router under traffic.
        val sCpu = samples.firstOrNull()?.get("cpu-load")?.toIntOrNull()
        // Falls back to the first resource read, then to 0.
        val cpu = sCpu ?: res["cpu-load"]?.toIntOrNull() ?: 0

        // Three cases: measurement asked for but failed gives INFO, measured gives OK or WARN, and
        // not asked for adds nothing.
        if (mbps == null && measure) add("speed", Level.INFO,
            "Mesure du débit impossible",
            "Le routeur n'a pas pu télécharger le fichier de test (Internet coupé, DNS, ou mode appareil sans « fetch »).")
        else if (mbps != null) {
            // Below 30 Mb/s is WARN, anything else OK.
            val level = if (mbps < 30) Level.WARN else Level.OK
            // Truncates to one decimal: 47.86 becomes 478 / 10.0 = 47.8.
            add("speed", level,
                "Débit Internet du routeur : ${(mbps * 10).toInt() / 10.0} Mb/s",
                if (mbps < 30) "Faible : si Starlink/fibre promet plus, voyez les points ci-dessous (câble, port, processeur)."
                else "Le routeur reçoit bien Internet. Si les clients ont moins, la limite est dans le réseau local (Wi-Fi, files, forfaits).")
        }

        // Port WAN : débit négocié et duplex.
        var wanRate = ""
        // Any error in the monitor call or its parsing quietly ends the port checks; wanRate then
        // stays "" or whatever was read before the error.
        if (wan != null) runCatching {
            // "once" asks for a single sample instead of a continuous stream.
            val eth = repo.callRaw("/interface/ethernet/monitor", mapOf("numbers" to wan, "once" to "")).getOrThrow()
            // Reads only the first returned entry; with no entries every field below is missing.
            val port = eth.firstOrNull().orEmpty()
            wanRate = port["rate"].orEmpty()
            // Shadows the Internet speed; this local holds the negotiated port speed.
            val mbps = rateMbps(wanRate)
            // Only an explicit "false" counts as half duplex; a missing field raises nothing.
            if (port["full-duplex"] == "false") add("duplex", Level.BAD,
                "Port $wan en demi-duplex",
                "Le lien avec le modem/Starlink fonctionne en demi-duplex : débit fortement réduit. Changez le câble et réactivez l'auto-négociation.",
                "Réactiver l'auto-négociation")
            // Example: "10Mbps" gives 10, which is BAD with a fix; "100Mbps" falls to the next
            // branch; "1Gbps" gives 1000 and an OK finding.
            if (mbps != null && mbps <= 10) add("link", Level.BAD,
                "Port $wan à 10 Mb/s",
                "Câble abîmé ou mal serti : le débit ne peut pas dépasser 10 Mb/s. Changez le câble (catégorie 5e ou 6).",
                "Réactiver l'auto-négociation")
            else if (mbps != null && mbps <= 100) {
                // At 100 Mb/s, a board with only 100 Mb/s ports gets WARN and no fix label, so
                // isBandFix and openFullBand skip it; any other board gets BAD with the
                // auto-negotiation fix.
                val rapid = FAST_ETHERNET.any { board.contains(it, ignoreCase = true) }
                add("link", if (rapid) Level.WARN else Level.BAD,
                    "Port $wan à 100 Mb/s",
                    if (rapid) "Ce modèle ($board) n'a que des ports 100 Mb/s : impossible de dépasser ~95 Mb/s. Un routeur gigabit (hAP ax lite, hEX, RB5009) libère tout le débit Starlink."
                    else "Le port négocie à 100 Mb/s alors qu'il est gigabit : câble à 4 fils ou abîmé. Utilisez un câble 8 fils (cat. 5e/6).",
                    if (rapid) null else "Réactiver l'auto-négociation")
            } else if (mbps != null) add("link", Level.OK, "Port $wan à $wanRate", "Lien Internet correct.")
        }

        // Processeur : routeur saturé = plafond de débit, quoi qu'on fasse.
        val load = sCpu ?: cpu
        // High load takes precedence: a board in LIGHT_BOARDS gets the entry-level INFO only when
        // the CPU is below 85 %.
        if (load >= 85) add("cpu", Level.BAD,
            "Processeur saturé ($load %)",
            "Le routeur ($board, $cpuCount cœur(s)) est au maximum : c'est lui qui limite le débit. Réduisez les règles inutiles, ou passez à un modèle plus puissant.")
        else if (LIGHT_BOARDS.any { board.contains(it, ignoreCase = true) })
            // Matched as a case-insensitive substring of the board name.
            add("board", Level.INFO, "Modèle d'entrée de gamme ($board)",
                "Avec un hotspot et beaucoup de clients, ce modèle plafonne souvent entre 30 et 80 Mb/s au total.")

        // Réseaux des adresses IP du routeur.
        val addresses = repo.listTable("/ip/address").getOrDefault(emptyList())
        // Network addresses of the router's own subnets, used to decide whether a queue target
        // covers a whole LAN.
        val clientNets = addresses.mapNotNull { it["network"] }

        // Files de bande passante (simple).
        val queues = repo.listTable("/queue/simple").getOrDefault(emptyList())
            .filter { it["dynamic"] != "true" && it["disabled"] != "true" &&
                !it["name"].orEmpty().startsWith("hs-") && !it["name"].orEmpty().startsWith("<") }
        // Only static, enabled queues whose names do not start with "hs-" or "<" reach this loop.
        for (q in queues) {
            // Queues without a positive limit (for example "0/0") are skipped.
            val limit = maxLimitMbps(q["max-limit"]) ?: continue
            val target = q["target"].orEmpty()
            val global = target.isNotBlank() && (clientNets.any { target.contains(it) } ||
                target.contains("/16") || target.contains("/24") || target.contains("bridge") || target.contains("ether"))
            // A blank target is not skipped, so a queue with no target is treated as applying to
            // everything.
            if (!global && target.isNotBlank()) continue
            // The 150 Mb/s threshold is shared with the tree and parent-queue checks.
            if (limit < 150) add("queue:${q[".id"]}", Level.BAD,
                "File « ${q["name"]} » plafonne à ${limit.toInt()} Mb/s",
                "Cette file s'applique à tout le réseau ($target) : personne ne peut dépasser ${limit.toInt()} Mb/s au total.",
                "Désactiver cette file")
        }

        // Arbres de files.
        val trees = repo.listTable("/queue/tree").getOrDefault(emptyList())
            .filter { it["disabled"] != "true" && !it["name"].orEmpty().startsWith("jpc-") }
        // Trees named "jpc-" are left out of the check.
        for (t in trees) {
            val limit = maxLimitMbps(t["max-limit"]) ?: continue
            // Only trees under global, the WAN port or a bridge are treated as whole-network caps;
            // other parents are ignored.
            if (limit < 150 && (t["parent"] == "global" || t["parent"] == wan || t["parent"].orEmpty().contains("bridge")))
                add("tree:${t[".id"]}", Level.WARN,
                    "Arbre de files « ${t["name"]} » à ${limit.toInt()} Mb/s",
                    "Limite globale sur ${t["parent"]} : vérifiez qu'elle correspond bien à votre abonnement Internet.",
                    "Désactiver cette file")
        }

        // Profils utilisateur hotspot : rate-limit par forfait = normal (c'est du par-client).
        val profiles = repo.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
        // Lists "name : limit" for each profile with a non-blank rate-limit; only the first five
        // appear in the text, and the finding is INFO with no fix.
        val rated = profiles.mapNotNull { p -> p["rate-limit"]?.takeIf { it.isNotBlank() }?.let { "${p["name"]} : $it" } }
        if (rated.isNotEmpty()) add("rates", Level.INFO,
            "Débits par client (forfaits)",
            "Chaque client est limité selon son forfait : ${rated.take(5).joinToString(" · ")}. C'est normal : le total reste disponible pour tous.")

        // rate-limit sur le profil du SERVEUR hotspot : il bride tous les
        // clients du hotspot, quel que soit leur forfait. Corrigeable en
        // vidant ce rate-limit.
        val hotspotProfiles = repo.listTable("/ip/hotspot/profile").getOrDefault(emptyList())
        // Unlike user profiles, a rate-limit on a server profile applies to every hotspot client.
        for (p in hotspotProfiles) {
            val rl = p["rate-limit"]?.trim().orEmpty()
            // RouterOS rate-limit strings can hold several space-separated fields; only the first
            // rx/tx pair is measured, so "2M/5M 4M/8M" gives 5.0.
            val limit = maxLimitMbps(rl.substringBefore(' '))
            // Any positive limit is BAD here, with no 150 Mb/s threshold.
            if (rl.isNotEmpty() && limit != null && limit > 0) {
                add("hsprofile:${p[".id"]}", Level.BAD,
                    "Profil hotspot « ${p["name"]} » limité à $rl",
                    "Ce plafond s'applique à TOUS les clients du hotspot, quel que soit leur forfait. Retirez-le : chaque jeton garde la vitesse de son forfait.",
                    "Retirer ce plafond")
            }
        }

        // Forfait sous une file PARENT partagée : tous les clients du forfait
        // se partagent le max-limit de la file parente.
        val queuesAll = repo.listTable("/queue/simple").getOrDefault(emptyList())
        // Read separately from the profile list above.
        val userProfiles = repo.listTable("/ip/hotspot/user/profile").getOrDefault(emptyList())
        for (p in userProfiles) {
            val parent = p["parent-queue"]?.trim().orEmpty()
            // "none", "*0" and blank mean the profile has no parent queue.
            if (parent.isEmpty() || parent == "none" || parent == "*0") continue
            // Looked up by name in all simple queues, including dynamic and "hs-" ones that the
            // earlier queue check filtered out.
            val pq = queuesAll.firstOrNull { it["name"] == parent } ?: continue
            val limit = maxLimitMbps(pq["max-limit"])
            // The fix writes max-limit "0/0", which maxLimitMbps turns into null, so the finding
            // disappears on the next diagnosis.
            if (limit != null && limit < 150) {
                add("parentq:${pq[".id"]}", Level.BAD,
                    "Forfait « ${p["name"]} » sous une file de ${limit.toInt()} Mb/s",
                    "Tous les clients de ce forfait se partagent ${limit.toInt()} Mb/s (file « $parent »). Libérez la file : chaque client garde sa limite individuelle.",
                    "Libérer la file parente")
            }
        }

        // Baux DHCP statiques avec rate-limit : piège invisible.
        val limitedLeases = repo.listTable("/ip/dhcp-server/lease").getOrDefault(emptyList())
            .filter { !it["rate-limit"].isNullOrBlank() && it["dynamic"] != "true" }
        // Only static leases count; the text quotes the first three, with "?" for a missing
        // address.
        if (limitedLeases.isNotEmpty()) add("leases", Level.WARN,
            "${limitedLeases.size} bail(s) DHCP avec limite de débit",
            "Ces appareils sont bridés par leur bail DHCP (${limitedLeases.take(3).joinToString { "${it["address"] ?: "?"} ${it["rate-limit"]}" }}).",
            "Retirer ces limites")

        // Décharge matérielle coupée sur des ports ether d'un pont : le trafic
        // inter-ports repasse sur le CPU (signalé seulement si use-ip-firewall
        // n'est pas actif sur le pont).
        val bridgePorts = repo.listTable("/interface/bridge/port").getOrDefault(emptyList())
        // Only enabled ether ports with hw explicitly "false" are counted; fix applies the same
        // filter when it runs.
        val hwOffOn = bridgePorts.filter { it["hw"] == "false" && it["disabled"] != "true" && it["interface"].orEmpty().startsWith("ether") }
        // Skipped while use-ip-firewall is on, a case reported by the separate "bridgefw" finding.
        if (hwOffOn.isNotEmpty() && bridgeFirewallOff()) {
            add("hwoffload", Level.WARN,
                "Déchargement matériel coupé sur ${hwOffOn.size} port(s)",
                "Ports ${hwOffOn.joinToString { it["interface"].orEmpty() }} : le trafic entre ces ports charge le processeur au lieu de la puce de commutation.",
                "Activer le déchargement matériel")
        }

        // ── WI-FI : la config radio qui plafonne tous les clients sans fil ──
        val wifis = repo.listTable("/interface/wireless").getOrDefault(emptyList())
            .filter { it["disabled"] != "true" && it["interface-type"] != "virtual" }
        // Virtual interfaces are filtered out above, so only physical radios are checked.
        for (w in wifis) {
            val band = w["band"].orEmpty()
            val width = w["channel-width"].orEmpty()
            // The first matching branch wins, so one radio gets at most one finding.
            when {
                // A 2 GHz band string with no "/n" or "onlyn" mode in it counts as legacy b/g.
                band.contains("2ghz") && !(band.contains("/n") || band.contains("onlyn")) ->
                    add("wband:${w[".id"]}", Level.BAD,
                        "Wi-Fi ${w["name"]} en mode b/g",
                        "Mode ancien limité à 54 Mb/s théoriques, soit ~22 Mb/s réels pour TOUS les clients Wi-Fi. Passez en b/g/n.",
                        "Passer en 2.4 GHz b/g/n, 20/40 MHz")
                // Reached only for 2 GHz bands that did include an n mode.
                band.contains("2ghz") && width == "20mhz" ->
                    add("wwidth:${w[".id"]}", Level.WARN,
                        "Wi-Fi ${w["name"]} en canal 20 MHz",
                        "Canal étroit : environ moitié moins de débit. Le mode 20/40 MHz double la capacité si l'environnement le permet.",
                        "Passer en 20/40 MHz")
                // The 20/40 MHz variants listed also count as narrow at 5 GHz.
                band.contains("5ghz") && (width == "20mhz" || width == "20/40mhz-Ce" || width == "20/40mhz-eC") ->
                    add("wwidth:${w[".id"]}", Level.WARN,
                        "Wi-Fi ${w["name"]} (5 GHz) en canal étroit",
                        "En 5 GHz, un canal 20/40/80 MHz offre bien plus de débit.",
                        "Passer en 20/40/80 MHz")
            }
        }

        // use-ip-firewall du pont : pare-feu IP sur chaque paquet bridé.
        val bs = repo.listTable("/interface/bridge/settings").getOrDefault(emptyList()).firstOrNull()
        // Only the first settings row is read; a missing row means no finding.
        if (bs?.get("use-ip-firewall") == "true")
            add("bridgefw", Level.WARN,
                "Pare-feu IP activé sur le pont",
                "Chaque paquet du pont passe par le pare-feu : forte charge processeur. À désactiver sauf besoin particulier.",
                "Désactiver use-ip-firewall")

        // FastTrack : on cherche une règle fasttrack-connection active
        // (désactivée ⇒ pas de FastTrack).
        val filter = repo.listTable("/ip/firewall/filter").getOrDefault(emptyList())
        // A rule counts only if its action is fasttrack-connection and it is not disabled.
        val fasttrack = filter.any { it["action"] == "fasttrack-connection" && it["disabled"] != "true" }
        // With a hotspot running, a missing FastTrack is not reported; with both present, only an
        // INFO note is added.
        if (!hotspotOn && !fasttrack) add("fasttrack", Level.WARN,
            "FastTrack absent",
            "Sans FastTrack, chaque paquet passe par le pare-feu complet : le débit plafonne vite sur les petits modèles.",
            "Activer FastTrack")
        else if (hotspotOn && fasttrack) add("fasttrack", Level.INFO,
            "FastTrack et hotspot",
            "FastTrack est actif : les limites de débit par client du hotspot peuvent être contournées pour certaines connexions.")

        // INFO findings do not block this; only BAD or WARN do.
        if (findings.none { it.level == Level.BAD || it.level == Level.WARN })
            add("allgood", Level.OK, "Aucun goulot d'étranglement détecté",
                "Le routeur transmet le débit reçu. Les écarts restants viennent du Wi-Fi des clients (distance, murs, appareils).")

        // sortedBy is stable and uses enum order, so the list runs OK, INFO, WARN, BAD, with each
        // level keeping its order of discovery.
        return Report(board, cpu, cpuCount, mbps, wan, wanRate, findings.sortedBy { it.level })
    }

    /** Vrai si use-ip-firewall n'est pas activé sur le pont. */
    private suspend fun bridgeFirewallOff(): Boolean {
        // No settings row counts as the firewall being off.
        val bs = repo.listTable("/interface/bridge/settings").getOrDefault(emptyList()).firstOrNull()
        return bs?.get("use-ip-firewall") != "true"
    }

    /**
     * « Libérer toute la bande » : applique d'un coup chaque correction
     * éligible (voir isBandFix), FastTrack exclu. Renvoie (corrigés, erreurs).
     */
    suspend fun openFullBand(report: Report): Pair<Int, List<String>> {
        // Keeps the report's order, so WARN fixes run before BAD ones.
        val ordered = report.findings
            .filter { isBandFix(it) }
        // Fixes run one after another; a failure is recorded and does not stop the rest.
        var fixed = 0
        val errors = mutableListOf<String>()
        for (f in ordered) {
            val r = fix(f, report)
            // When both "link" and "duplex" are present, the auto-negotiation fix runs once for
            // each.
            if (r.isSuccess) fixed++
            r.exceptionOrNull()?.let { errors += "${f.title} : ${it.message}" }
        }
        // The error count is errors.size, and fixed plus errors.size equals the number of eligible
        // findings.
        return fixed to errors
    }

    /** Vrai si le constat est une brique à OUVRIR (résoluble, pas informationnelle). */
    fun isBandFix(f: Finding): Boolean =
        f.fixLabel != null && f.id != "fasttrack" && (f.level == Level.BAD || f.level == Level.WARN)

    // ── Corrections automatiques ──
    // L'identifiant du constat après « : » désigne la ligne RouterOS visée.
    suspend fun fix(f: Finding, report: Report): Result<Unit> = runCatching {
        // Row id after the first colon; plain ids such as "leases" give "" and their branches
        // don't use it.
        val target = f.id.substringAfter(':', "")
        // Prefixed ids are tested before the exact ones; "link" and "duplex" reach the else
        // branch.
        when {
            // Disabling rather than deleting keeps the queue and its settings.
            f.id.startsWith("queue:") -> repo.setRow("/queue/simple", target, mapOf("disabled" to "yes")).getOrThrow()
            f.id.startsWith("tree:") -> repo.setRow("/queue/tree", target, mapOf("disabled" to "yes")).getOrThrow()
            // Profil hotspot bridé : on retire simplement le plafond.
            f.id.startsWith("hsprofile:") -> repo.setRow("/ip/hotspot/profile", target, mapOf("rate-limit" to "")).getOrThrow()
            // File parente qui bride tous les abonnés du profil : on la libère.
            f.id.startsWith("parentq:") -> repo.setRow("/queue/simple", target, mapOf("max-limit" to "0/0")).getOrThrow()
            // Re-reads the leases at fix time, so any static lease limited since the diagnosis is
            // cleared as well; rows without an id are skipped.
            f.id == "leases" -> {
                val leases = repo.listTable("/ip/dhcp-server/lease").getOrThrow().filter {
                    !it["rate-limit"].isNullOrBlank() && it["dynamic"] != "true" }
                for (l in leases) l[".id"]?.let {
                    repo.setRow("/ip/dhcp-server/lease", it, mapOf("rate-limit" to "")).getOrThrow()
                }
            }
            // Scans the ports again instead of using the finding's list, with the same filter as
            // diagnose.
            f.id == "hwoffload" -> {
                val ports = repo.listTable("/interface/bridge/port").getOrThrow().filter {
                    it["hw"] == "false" && it["disabled"] != "true" &&
                        it["interface"].orEmpty().startsWith("ether") }
                for (p in ports) p[".id"]?.let {
                    repo.setRow("/interface/bridge/port", it, mapOf("hw" to "yes")).getOrThrow()
                }
            }
            // Sets the band and the channel width together, so the radio is not left at 20 MHz
            // after the change.
            f.id.startsWith("wband:") ->
                repo.setRow("/interface/wireless", target, mapOf("band" to "2ghz-b/g/n", "channel-width" to "20/40mhz-XX")).getOrThrow()
            // Reads the radio again to choose the width by band; if the row isn't found, five is
            // false and the 2.4 GHz width is written.
            f.id.startsWith("wwidth:") -> {
                val w = repo.listTable("/interface/wireless").getOrDefault(emptyList()).firstOrNull { it[".id"] == target }
                val five = w?.get("band").orEmpty().contains("5ghz")
                repo.setRow("/interface/wireless", target,
                    mapOf("channel-width" to if (five) "20/40/80mhz-XXXX" else "20/40mhz-XX")).getOrThrow()
            }
            // Bridge settings form a single object with no row id, so a set command is used
            // instead of setRow.
            f.id == "bridgefw" ->
                repo.runCommand("/interface/bridge/settings/set", mapOf("use-ip-firewall" to "no")).getOrThrow()
            // Applied only through a direct call, since isBandFix excludes "fasttrack" from
            // openFullBand.
            f.id == "fasttrack" -> {
                // FastTrack puis accept des connexions établies, placés avant
                // la première règle forward non dynamique.
                val before = repo.listTable("/ip/firewall/filter").getOrDefault(emptyList())
                    .firstOrNull { it["chain"] == "forward" && it["dynamic"] != "true" }?.get(".id")
                // Both rules are placed before the same existing rule, so the result is fasttrack,
                // then accept, then that rule. With no forward rule found, both are appended at
                // the end in that order.
                repo.addRow("/ip/firewall/filter", buildMap {
                    put("chain", "forward")
                    put("action", "fasttrack-connection")
                    put("connection-state", "established,related")
                    put("comment", "jpc-speed fasttrack")
                    if (before != null) put("place-before", before)
                }).getOrThrow()
                repo.addRow("/ip/firewall/filter", buildMap {
                    put("chain", "forward")
                    put("action", "accept")
                    put("connection-state", "established,related")
                    put("comment", "jpc-speed accept")
                    if (before != null) put("place-before", before)
                }).getOrThrow()
            }
            else -> if (f.id == "link" || f.id == "duplex") {
                // Needs the WAN port found by diagnose; without it the Result fails.
                val wan = report.wan ?: throw IllegalStateException("Port Internet inconnu")
                // Looks up the ethernet row by name to get the id that setRow requires.
                val id = repo.listTable("/interface/ethernet", mapOf("name" to wan)).getOrThrow()
                    .firstOrNull()?.get(".id")
                    ?: throw IllegalStateException("Port introuvable")
                // This step decides success; its failure fails the Result.
                repo.setRow("/interface/ethernet", id, mapOf("auto-negotiation" to "yes")).getOrThrow()
                // Réannonce explicite des capacités ; repli sur l'autre syntaxe
                // si la première est refusée. Un échec ici n'est pas remonté.
                runCatching {
                    // First form of the advertise value; if it is rejected, the form below is
                    // tried.
                    repo.setRow("/interface/ethernet", id,
                        mapOf("advertise" to "10M-full,100M-full,1000M-full")).getOrThrow()
                }.recoverCatching {
                    // If this fallback also fails, the error stays inside this nested runCatching
                    // and fix still succeeds.
                    repo.setRow("/interface/ethernet", id,
                        mapOf("advertise" to "10M-baseT-full,100M-baseT-full,1G-baseT-full")).getOrThrow()
                }
            } else throw IllegalStateException("Pas de correction automatique pour ce point.")
        }
        // Makes the block's value Unit whatever type the chosen branch returns.
        Unit
    }

    /**
     * Both lists are matched as case-insensitive substrings of the board name.
     */
    companion object {
        private val LIMIT_KINDS = setOf("queue", "tree", "hsprofile", "parentq", "leases", "wband", "wwidth")
        private val ROUTER_KINDS = setOf("cpu", "board", "link", "duplex", "hwoffload", "bridgefw", "fasttrack")

        /**
         * Every model in FAST_ETHERNET is also here except "RB750", "RB2011" and "RB951".
         */
        private val LIGHT_BOARDS = listOf("hAP lite", "hAP mini", "RB941", "RB931", "RB951", "hEX lite",
            "RB750r2", "mAP lite", "RB750", "RB2011", "cAP lite", "hAP ac lite", "RB952")
        // Modèles n'ayant que des ports 100 Mb/s.
        private val FAST_ETHERNET = listOf("hAP lite", "hAP mini", "RB941", "RB931", "hEX lite",
            "RB750r2", "mAP lite", "hAP ac lite", "RB952", "cAP lite")

        /** "1Mbps", "100Mbps", "1Gbps", "1 Gbps" -> Mb/s */
        fun rateMbps(raw: String?): Int? {
            // Spaces are removed, so "1 Gbps" and "1Gbps" parse the same way; null input gives
            // null.
            val s = raw?.lowercase()?.replace(" ", "") ?: return null
            // Takes the first number found; text with no digits gives null.
            val n = Regex("""(\d+(?:\.\d+)?)""").find(s)?.value?.toDoubleOrNull() ?: return null
            // The unit is found by searching the whole string, g before m: "1gbps" gives 1000,
            // "100mbps" gives 100, a "k" value gives 0, and a bare number is taken as Mb/s.
            return (when {
                "g" in s -> n * 1000
                "m" in s -> n
                "k" in s -> 0.0
                else -> n
            }).toInt()
        }

        // "2M/5M" ou "512k" -> le plus grand côté, en Mb/s.
        fun maxLimitMbps(raw: String?): Double? {
            // Each side of an rx/tx pair is parsed on its own, and the larger side wins.
            val parts = raw?.split('/') ?: return null
            return parts.mapNotNull { part ->
                val s = part.trim().lowercase()
                // A side without digits is dropped.
                val n = Regex("""(\d+(?:\.\d+)?)""").find(s)?.value?.toDoubleOrNull() ?: return@mapNotNull null
                // The suffix is read from the end: "2M/5M" gives 5.0, "512k" gives 0.512, "1G"
                // gives 1000.0, and "1000000" is taken as bits/s, giving 1.0.
                when {
                    // Zero sides are then filtered out, so "0/0" (unlimited) gives null, as does
                    // any string with no positive side.
                    s.endsWith("g") -> n * 1000
                    s.endsWith("m") -> n
                    s.endsWith("k") -> n / 1000
                    else -> n / 1_000_000   // bits/s
                }
            }.filter { it > 0 }.maxOrNull()
        }
    }
}
