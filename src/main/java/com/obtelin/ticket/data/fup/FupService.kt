/*
 * Sets up, reads back and tears down a quota-based throttle on a RouterOS hotspot, using only
 * router tables reached through RouterRepository. apply wipes earlier jpc-fup objects through
 * remove, then creates the PCQ queue types, mangle marks, queue trees, fasttrack-exempt filter
 * rules and finally the scheduler whose script fills the address list. status rebuilds the
 * settings from those same objects, and it parses the rules back out of the scheduler script text,
 * so script and status must keep the same map format. unthrottle drops one IP from the list until
 * the next scheduler pass.
 */
package com.obtelin.ticket.data.fup

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * FUP (débit réduit) hotspot par quota, 100 % natif RouterOS, sans binaire externe :
 *  - un scheduler jpc-fup (1 min) compare les octets consommés au seuil du profil du compte ;
 *    au dépassement il ajoute l'IP à l'address-list jpc-fup (timeout 5 min, renouvelé tant que
 *    le seuil reste dépassé) ;
 *  - des files PCQ limitent ces sessions (marques de paquets + files arborescentes sous `global`),
 *    et des règles d'accept placées avant le fasttrack en FORWARD évitent qu'il contourne les marques.
 */
class FupService(private val repo: RouterRepository) {

    /** downRate / upRate : ex. "512k", "2M". */
    data class Config(val rules: List<Rule>, val downRate: String, val upRate: String)
    /**
     * thresholdBytes is compared with the account's byte total (in plus out); parseGb builds it
     * from a size in GiB.
     */
    data class Rule(val profile: String, val thresholdBytes: Long)

    /**
     * Every field comes from the router: rules is empty and installed is false when no scheduler
     * exists, and a rate is an empty string when its queue type is absent.
     */
    data class Status(
        val installed: Boolean,
        val rules: List<Rule>,
        val downRate: String,
        val upRate: String,
        val throttled: List<Pair<String, String>>,  // (utilisateur, IP) actuellement réduits
    ) {
        /** The highest cap in GB (one decimal), "0" without rules. */
        val backstopGb: String get() = ((rules.maxOfOrNull { it.thresholdBytes } ?: 0) * 10 / 1073741824 / 10.0).toString().removeSuffix(".0")
    }

    companion object {
        /**
         * Used as the address-list name, the queue-type and packet-mark name prefix, and the
         * comment prefix that remove matches on.
         */
        const val TAG = "jpc-fup"
        const val SCHED = "jpc-fup"
        /**
         * Accepts a number with an optional decimal part and one k/M/G suffix in either case, so
         * "512k" and "1.5M" pass but "512 kb" does not.
         */
        private val RATE = Regex("""^\d+(\.\d+)?[kKmMgG]?$""")
        fun validRate(r: String) = RATE.matches(r.trim())
        /**
         * A comma is read as a decimal point, so "1,5" gives 1.5 × 1024³ = 1610612736 bytes; zero,
         * negative or non-numeric input gives null.
         */
        fun parseGb(v: String): Long? = v.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
            ?.let { (it * 1024 * 1024 * 1024).toLong() }

        /** Script on-event : boucle des sessions actives et applique le seuil du profil de chaque compte. */
        fun script(rules: List<Rule>): String {
            // Double quotes are stripped from profile names so they cannot close the RouterOS key
            // early; for example, Rule("Jour", 1073741824) becomes "Jour"=1073741824, and entries
            // are joined with ";".
            val map = rules.joinToString(";") { "\"${it.profile.replace("\"", "")}\"=${it.thresholdBytes}" }
            // Total = octets du compte + octets de la session active ; si le compteur du compte
            // couvre déjà la session (uptime du compte >= uptime actif et ub >= ab), on garde ub seul.
            return ":local rules {$map}; " +
                ":foreach a in=[/ip hotspot active find] do={" +
                ":local u [/ip hotspot active get \$a user]; " +
                ":local ip [/ip hotspot active get \$a address]; " +
                ":local id [/ip hotspot user find where name=\$u]; " +
                ":if ([:len \$id] > 0) do={" +
                ":local p [/ip hotspot user get \$id profile]; " +
                ":local lim (\$rules->\$p); " +
                ":if ([:typeof \$lim] = \"num\") do={" +
                ":local ub ([/ip hotspot user get \$id bytes-in] + [/ip hotspot user get \$id bytes-out]); " +
                ":local ab ([/ip hotspot active get \$a bytes-in] + [/ip hotspot active get \$a bytes-out]); " +
                ":local total (\$ub + \$ab); " +
                ":if ([/ip hotspot user get \$id uptime] >= [/ip hotspot active get \$a uptime] and \$ub >= \$ab) do={:set total \$ub}; " +
                ":if (\$total >= \$lim) do={" +
                ":local e [/ip firewall address-list find where list=\"jpc-fup\" and address=\$ip]; " +
                ":if ([:len \$e] = 0) do={/ip firewall address-list add list=jpc-fup address=\$ip timeout=00:05:00 comment=\$u; :log info (\"jpc-fup: debit reduit pour \" . \$u)} " +
                "else={/ip firewall address-list set \$e timeout=00:05:00}" +
                "}}}}"
        }
    }

    /**
     * Read errors are treated as an empty table, so remove skips a table it cannot list instead of
     * failing.
     */
    private suspend fun idsByComment(path: String): List<String> =
        repo.listTable(path).getOrElse { emptyList() }
            .filter { it["comment"]?.startsWith(TAG) == true }.mapNotNull { it[".id"] }

    /** État courant lu depuis le routeur (scheduler + files + liste throttled). */
    suspend fun status(): Status {
        // Only the first scheduler named jpc-fup is read.
        val sch = repo.listTable("/system/scheduler", mapOf("name" to SCHED)).getOrElse { emptyList() }.firstOrNull()
        val onEvent = sch?.get("on-event").orEmpty()
        // Cutting at the first "};" keeps only the rules map that script puts at the start of
        // on-event, so numbers later in the script are not mistaken for rules.
        val rules = Regex("\"([^\"]+)\"=(\\d+)").findAll(onEvent.substringBefore("};"))
            .map { Rule(it.groupValues[1], it.groupValues[2].toLong()) }.toList()
        val qt = repo.listTable("/queue/type").getOrElse { emptyList() }
        val down = qt.firstOrNull { it["name"] == "${TAG}-down" }?.get("pcq-rate").orEmpty()
        val up = qt.firstOrNull { it["name"] == "${TAG}-up" }?.get("pcq-rate").orEmpty()
        // The comment holds the user name that the script writes when it adds the entry.
        val throttled = repo.listTable("/ip/firewall/address-list", mapOf("list" to TAG))
            .getOrElse { emptyList() }.map { (it["comment"] ?: "") to (it["address"] ?: "") }
        return Status(
            installed = sch != null && sch["disabled"] != "true",
            rules = rules, downRate = down, upRate = up, throttled = throttled,
        )
    }

    /**
     * Because of runCatching, a failed require or step comes back as a failed Result rather than a
     * thrown exception.
     */
    suspend fun apply(cfg: Config): Result<Unit> = runCatching {
        require(cfg.rules.isNotEmpty()) { "Indiquez au moins un forfait avec un seuil." }
        require(validRate(cfg.downRate) && validRate(cfg.upRate)) { "Débit réduit invalide (ex. 512k, 1M)." }
        // Idempotent : on repart toujours d'un état propre puis on recrée.
        remove(keepList = true).getOrThrow()

        // Files PCQ : débit réduit par adresse (destination en descente, source en montée).
        repo.addRow("/queue/type", mapOf("name" to "$TAG-down", "kind" to "pcq", "pcq-rate" to cfg.downRate.trim(), "pcq-classifier" to "dst-address")).getOrThrow()
        // The queue types must exist before the queue trees that name them in their "queue" field.
        repo.addRow("/queue/type", mapOf("name" to "$TAG-up", "kind" to "pcq", "pcq-rate" to cfg.upRate.trim(), "pcq-classifier" to "src-address")).getOrThrow()
        // Marques de paquets pour les sessions de la liste (download/upload séparés).
        repo.addRow("/ip/firewall/mangle", mapOf("chain" to "forward", "dst-address-list" to TAG, "action" to "mark-packet", "new-packet-mark" to "$TAG-down", "passthrough" to "no", "comment" to "$TAG down")).getOrThrow()
        // With passthrough off, a packet matched by the down rule is not also tested by the up
        // rule.
        repo.addRow("/ip/firewall/mangle", mapOf("chain" to "forward", "src-address-list" to TAG, "action" to "mark-packet", "new-packet-mark" to "$TAG-up", "passthrough" to "no", "comment" to "$TAG up")).getOrThrow()
        // Files arborescentes sous `global`, alimentées par les marques ci-dessus.
        repo.addRow("/queue/tree", mapOf("name" to "$TAG-down", "parent" to "global", "packet-mark" to "$TAG-down", "queue" to "$TAG-down", "comment" to TAG)).getOrThrow()
        // The trees pick up only packets that carry the marks set above.
        repo.addRow("/queue/tree", mapOf("name" to "$TAG-up", "parent" to "global", "packet-mark" to "$TAG-up", "queue" to "$TAG-up", "comment" to TAG)).getOrThrow()
        // Fasttrack contourne mangle/queue → on exempte les IP limitées de l'accélération (avant la règle fasttrack active).
        val fasttrackId = repo.listTable("/ip/firewall/filter").getOrElse { emptyList() }
            .firstOrNull { it["action"] == "fasttrack-connection" && it["disabled"] != "true" }?.get(".id")
        // One accept rule per direction, so traffic to and from a listed IP is accepted before
        // fasttrack can offload it.
        for (side in listOf("src-address-list", "dst-address-list")) {
            val row = mutableMapOf("chain" to "forward", side to TAG, "action" to "accept", "comment" to "$TAG no-fasttrack")
            // Without an enabled fasttrack rule there is nothing to bypass, so the rule goes to
            // the end of the chain.
            if (fasttrackId != null) row["place-before"] = fasttrackId
            repo.addRow("/ip/firewall/filter", row).getOrThrow()
        }
        // The scheduler is added last, after the shaping objects exist; it runs at startup and
        // every minute, within the list's five-minute timeout, so an IP over quota keeps its
        // entry.
        repo.addRow("/system/scheduler", mapOf("name" to SCHED, "interval" to "1m", "start-time" to "startup",
            "on-event" to script(cfg.rules), "comment" to "Hotnet FUP")).getOrThrow()
    }

    /** [caps] in bytes per profile; a cap of 0 or less means no cap for that profile. */
    suspend fun apply(caps: Map<String, Long>, downRate: String, upRate: String): Result<Unit> =
        apply(Config(caps.filterValues { it > 0 }.map { (p, b) -> Rule(p, b) }, downRate, upRate))

    /** Démonte tout (scheduler, règles filter/mangle, files tree/type). keepList conserve l'état throttled. */
    suspend fun remove(keepList: Boolean = false): Result<Unit> = runCatching {
        // The scheduler is deleted first so it stops adding list entries while the rest is
        // removed.
        repo.listTable("/system/scheduler", mapOf("name" to SCHED)).getOrElse { emptyList() }
            .mapNotNull { it[".id"] }.forEach { repo.removeRow("/system/scheduler", it).getOrThrow() }
        // Trees are removed before the queue types they reference, which are deleted just below.
        for (path in listOf("/ip/firewall/filter", "/queue/tree", "/ip/firewall/mangle")) {
            for (id in idsByComment(path)) repo.removeRow(path, id).getOrThrow()
        }
        // Queue types have no comment and are matched by the "jpc-fup-" name prefix.
        repo.listTable("/queue/type").getOrElse { emptyList() }
            .filter { it["name"]?.startsWith("$TAG-") == true }
            .mapNotNull { it[".id"] }.forEach { repo.removeRow("/queue/type", it).getOrThrow() }
        // apply passes keepList = true so IPs that are already throttled stay limited across a
        // reconfiguration.
        if (!keepList) {
            repo.listTable("/ip/firewall/address-list", mapOf("list" to TAG)).getOrElse { emptyList() }
                .mapNotNull { it[".id"] }.forEach { repo.removeRow("/ip/firewall/address-list", it) }
        }
    }

    /** Lève immédiatement le débit réduit d'une IP (elle sera re-évaluée au prochain scan). */
    suspend fun unthrottle(address: String): Result<Unit> = runCatching {
        // Unlike the other reads, a listing error here is returned as a failure.
        repo.listTable("/ip/firewall/address-list", mapOf("list" to TAG, "address" to address))
            .getOrThrow().mapNotNull { it[".id"] }.forEach { repo.removeRow("/ip/firewall/address-list", it).getOrThrow() }
    }
}
