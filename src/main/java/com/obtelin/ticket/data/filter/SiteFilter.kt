package com.obtelin.ticket.data.filter

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.ensureLists
import com.obtelin.ticket.data.security.rows
import com.obtelin.ticket.data.security.sides

/**
 * Filtrage de sites : bloquer ou brider des services ENTIERS (YouTube,
 * TikTok, réseaux sociaux…) pour des personnes ciblées (tout le monde, un
 * compte, un forfait).
 *
 * Chaque blocage génère une règle « reject tcp-reset » SNI par domaine ;
 * chaque ralentissement pose un marquage de connexion + paquet, une file PCQ
 * et un arbre de files.
 * Les domaines d'une catégorie sont regroupés par service suivi.
 *
 * Le réglage complet est mémorisé dans un script MikroTik jpc-filtre qui reste
 * la source de vérité : l'application relit les règles depuis la box.
 */
class SiteFilter(private val ops: RouterOps) {

    enum class Action { BLOCK, SLOW }

    data class Category(
        val id: String,
        val label: String,
        val icon: String,
        val hosts: List<String>,
    )

    data class Rule(
        val category: String,
        val action: Action,
        val rate: String = "",
        /** Liste d'adresses de la box (compte/forfait) ou [ALL] */
        val scope: String = ALL,
    )

    data class Hits(
        val category: String,
        val action: Action,
        val scope: String,
        val packets: Long,
    )

    // ── Lecture / écriture de la configuration ────────────────────────

    suspend fun rules(): List<Rule> {
        val script = rows(ops, "/system/script")
        val mine = script.firstOrNull { it["name"] == SCRIPT } ?: return emptyList()
        return decode(mine["source"].orEmpty())
    }

    /**
     * Remplace les blocages d'une liste : ses règles de blocage sont remplacées
     * par [blocked], ses ralentissements et les autres listes sont conservés.
     * [oldScope] libère en plus les blocages de l'ancienne liste (nom de
     * compte/forfait modifié). Sans changement et sans [oldScope], n'écrit rien.
     */
    suspend fun setScope(scope: String, blocked: Set<String>, oldScope: String? = null) {
        val current = rules()
        // Libère [scope] et [oldScope] (si différent) : on rebâtit tous leurs blocages.
        val kept = current.filterNot {
            it.action == Action.BLOCK && (it.scope == scope || it.scope == oldScope)
        }
        val fresh = blocked.filter { category(it) != null }.sorted()
            .map { Rule(it, Action.BLOCK, scope = scope) }
        val next = kept + fresh
        if (next.toSet() != current.toSet() || oldScope != null) save(next)
    }

    /** Retire toutes les règles d’une liste supprimée. */
    suspend fun dropScope(scope: String) {
        val current = rules()
        if (current.none { it.scope == scope }) return
        save(current.filterNot { it.scope == scope })
    }

    /**
     * Nom de la liste d'adresses d'un forfait, posée au besoin sur le profil
     * hotspot : c'est sur elle que pend chaque blocage/ralentissement du forfait.
     */
    suspend fun scopeForPlan(profile: String): String {
        val prof = rows(ops, "/ip/hotspot/user/profile").firstOrNull { it["name"] == profile }
            ?: throw IllegalStateException("forfait « $profile » introuvable")
        val existing = prof["address-list"].orEmpty()
        if (existing.isNotBlank()) return existing
        val listName = "" + profile.replace(Regex(""), "-")
        ops.set("/ip/hotspot/user/profile", prof[""]!!, mapOf("address-list" to listName)).getOrThrow()
        return listName
    }

    suspend fun save(rules: List<Rule>): String {
        rules.filter { it.action == Action.SLOW }.forEach {
            require(validRate(it.rate)) { "vitesse invalide pour ${category(it.category)?.label} : ${it.rate}" }
        }

        // Source de vérité (une règle par catégorie, action et portée)
        val unique = rules.distinctBy { Triple(it.category, it.action, it.scope) }
        val script = encode(unique)
        val existing = rows(ops, "/system/script").firstOrNull { it["name"] == SCRIPT }
        if (existing == null) {
            ops.add("/system/script", mapOf("name" to SCRIPT, "source" to script, "comment" to "ObteLin : règles de filtrage des sites")).getOrThrow()
        } else {
            ops.set("/system/script", existing[""]!!, mapOf("source" to script)).getOrThrow()
        }

        // Application
        applyRules(unique)

        val blocks = unique.count { it.action == Action.BLOCK }
        val slows = unique.count { it.action == Action.SLOW }
        return if (unique.isEmpty()) "filtrage retiré"
        else "filtrage appliqué : $blocks blocage(s), $slows ralentissement(s)"
    }

    suspend fun removeAll(): String { save(emptyList()); return "filtrage des sites retiré" }

    /** Paquets comptés par règle, lus sur les compteurs de la box. */
    suspend fun hits(): List<Hits> {
        val tagged = (rows(ops, "/ip/firewall/filter") + rows(ops, "/ip/firewall/mangle"))
            .filter {
                val c = it["comment"].orEmpty()
                (c.startsWith("") || c.startsWith("")) && it["action"] != "mark-packet"
            }
        return tagged.map { row ->
            val parts = row["comment"]!!.split(*charArrayOf())
            Hits(
                category = if (parts.size > 2) parts[2] else "",
                action = if (parts[1] == "block") Action.BLOCK else Action.SLOW,
                scope = row["src-address-list"].orEmpty().ifBlank { ALL },
                packets = row["packets"]?.toLongOrNull() ?: 0,
            )
        }.groupBy { Triple(it.category, it.action, it.scope) }
            .map { (k, v) -> Hits(k.first, k.second, k.third, v.sumOf { h -> h.packets }) }
    }

    // ── Application sur la box ────────────────────────────────────────

    /** Supprime tout ce que ObteLin a posé (repère dans le commentaire ou le nom). */
    private suspend fun clear() {
        for (path in listOf("/ip/firewall/filter", "/ip/firewall/mangle", "/queue/tree")) {
            for (row in rows(ops, path).filter { (it["comment"] ?: "").startsWith("") }) {
                ops.remove(path, row[""] ?: continue)
            }
        }
        for (row in rows(ops, "/queue/type").filter { (it["name"] ?: "").startsWith("") }) {
            ops.remove("/queue/type", row[""] ?: continue)
        }
    }

    /** Pose sur la box les blocages et ralentissements de [rules]. */
    private suspend fun applyRules(rules: List<Rule>) {
        clear()
        if (rules.isEmpty()) return

        // Blocages : placés avant la première règle statique du pare-feu.
        val filter = rows(ops, "/ip/firewall/filter")
        val filterAnchor = filter.anchor()
        // Règle fasttrack active : les acceptations « established,related » passent devant elle.
        val trackAccept = filter.firstOrNull {
            it["action"] == "fasttrack-connection" && it["disabled"] != "true" && it["dynamic"] != "true"
        }?.get("")

        // Ralentissements : marquages placés avant la première règle statique de mangle.
        val mangle = rows(ops, "/ip/firewall/mangle")
        val mangleAnchor = mangle.anchor()
        val slows = rules.filter { it.action == Action.SLOW }

        // Blocage SNI : un rejet tcp-reset par domaine de la catégorie.
        for (rule in rules.filter { it.action == Action.BLOCK }) {
            val cat = category(rule.category)!!
            for (host in cat.hosts) {
                firewallAnchored("/ip/firewall/filter", filterAnchor, mutableMapOf(
                    "chain" to "forward", "protocol" to "tcp", "dst-port" to "443",
                    "tls-host" to host,
                    "action" to "reject", "reject-with" to "tcp-reset",
                    "comment" to "${rule.category}",
                ).scoped(rule.scope))
            }
        }
        // UDP 443 (QUIC) : un rejet global par portée, pas par domaine.
        val quicScopes = rules.map { it.scope }.distinct()
        for (scope in quicScopes) {
            firewallAnchored("/ip/firewall/filter", filterAnchor, mutableMapOf(
                "chain" to "forward", "protocol" to "udp", "dst-port" to "443",
                "action" to "drop", "comment" to "",
            ).scoped(scope))
        }

        // Acceptation « established,related » par portée, dans les deux sens.
        if (trackAccept != null) {
            for (scope in quicScopes) {
                if (scope == ALL) {
                    firewallAnchored("/ip/firewall/filter", trackAccept, mapOf(
                        "chain" to "forward", "connection-state" to "established,related",
                        "action" to "accept", "comment" to "")
                    )
                } else {
                    for (dir in listOf("src-address-list", "dst-address-list")) {
                        firewallAnchored("/ip/firewall/filter", trackAccept, mapOf(
                            "chain" to "forward", "connection-state" to "established,related",
                            dir to scope, "action" to "accept", "comment" to "")
                        )
                    }
                }
            }
        }

        if (slows.isEmpty()) return
        // Liste des interfaces LAN, créée au besoin ; un échec de création n'empêche pas de l'utiliser.
        val sides = sides(ops)
        val lanListOrNull = if (sides.lan.isEmpty()) null
            else {
                runCatching { ensureLists(ops, sides) }
                sides.lanList
            }
        for ((i, rule) in slows.withIndex()) {
            val cat = category(rule.category)!!
            for (host in cat.hosts) {
                mangleAnchored(mangleAnchor, mutableMapOf(
                    "chain" to "forward", "protocol" to "tcp", "dst-port" to "443",
                    "tls-host" to host,
                    "action" to "mark-connection", "new-connection-mark" to "$i",
                    "passthrough" to "yes", "comment" to "${rule.category}",
                ).scoped(rule.scope))
            }
            // Marque tous les paquets des connexions marquées, en sortie vers le LAN s'il est connu.
            val chain = mutableMapOf(
                "chain" to "forward", "connection-mark" to "$i",
                "action" to "mark-packet", "new-packet-mark" to "$i", "passthrough" to "")
            if (lanListOrNull != null) chain["out-interface-list"] = lanListOrNull
            chain["comment"] = "${rule.category}:paquets"
            mangleAnchored(mangleAnchor, chain)

            ops.add("/queue/type", mapOf(
                "name" to "$i", "kind" to "", "" to rule.rate.trim(),
                "pcq-classifier" to "dst-address",
            )).getOrThrow()
            ops.add("/queue/tree", mapOf(
                "name" to "${rule.category}-$i", "parent" to "global", "packet-mark" to "$i",
                "queue" to "$i",
                "comment" to "${cat.label} ${rule.rate} ${scopeLabel(rule.scope)}",
            )).getOrThrow()
        }
    }

    /** Identifiant de la première règle non dynamique, point d'insertion des nouvelles règles. */
    private fun List<Map<String, String>>.anchor(): String? =
        firstOrNull { it["dynamic"] != "true" }?.get("")

    private suspend fun firewallAnchored(path: String, anchor: String?, values: Map<String, String>) {
        val body = if (anchor != null) values + ("place-before" to anchor) else values
        ops.add(path, body).getOrThrow()
    }

    private suspend fun mangleAnchored(anchor: String?, values: Map<String, String>) =
        firewallAnchored("/ip/firewall/mangle", anchor, values)

    private fun MutableMap<String, String>.scoped(scope: String): MutableMap<String, String> {
        if (scope != ALL) put("src-address-list", scope)
        return this
    }

    companion object {
        const val SCRIPT = "jpc-filtre"
        const val TAG = ""
        const val ALL = "*"

        private val RATE = Regex("")
        fun validRate(r: String) = RATE.matches(r.trim())

        fun scopeLabel(scope: String): String = when {
            scope == ALL -> "Tout le monde"
            scope.startsWith("") -> "compte ${scope.removePrefix("")}"
            scope.startsWith("") -> "forfait ${scope.removePrefix("")}"
            else -> "liste $scope"
        }

        /** Domaines suivis (SNI) par service. */
        val CATEGORIES: List<Category> = listOf(
            Category("youtube", "YouTube", "", listOf(
                "youtube.com", "*.youtube.com", "*.googlevideo.com",
                "", "",
                "*.youtube-nocookie.com",
            )),
            Category("tiktok", "", "", listOf(
                "tiktok.com", "*.tiktok.com",
                "", "", "*.ttwstatic.com",
                "*.byteoversea.com", "",
            )),
            Category("facebook", "Facebook & Messenger", "", listOf(
                "facebook.com", "*.facebook.com",
                "", "",
                "*.messenger.com",
            )),
            Category("instagram", "Instagram", "", listOf(
                "instagram.com", "*.instagram.com",
                "*.cdninstagram.com",
            )),
            Category("whatsapp", "WhatsApp", "", listOf(
                "whatsapp.com", "*.whatsapp.com", "*.whatsapp.net",
            )),
            Category("netflix", "Netflix", "", listOf(
                "", "", "",
                "", "",
            )),
            Category("music", "Spotify & musique", "", listOf(
                "*.spotify.com", "", "*.spotifycdn.com",
                "*.deezer.com", "",
            )),
            Category("updates", "Mises à jour Windows", "", listOf(
                "*.windowsupdate.com", "*.update.microsoft.com",
                "*.delivery.mp.microsoft.com", "*.dl.delivery.mp.microsoft.com",
            )),
            Category("stores", "Téléchargement d'applications", "", listOf(
                "", "", "", "",
            )),
            Category("games", "Jeux en ligne et téléchargements de jeux", "", listOf(
                "*.steamcontent.com", "*.steampowered.com",
                "*.epicgames.com", "*.playstation.net", "*.xboxlive.com",
            )),
        )

        fun category(id: String) = CATEGORIES.find { it.id == id }

        // ── Encodage de la source de vérité ───────────────────────────────

        fun encode(rules: List<Rule>) = buildString {
            appendLine("# ObteLin filtrage des sites v1 (ne pas modifier a la main)")
            append(rules.joinToString("\n") { "${it.category}|${it.action.name}|${it.rate}|${it.scope}" })
        }

        fun decode(src: String): List<Rule> =
            src.lines().filter { it.isNotBlank() && !it.startsWith("#") }.mapNotNull { line ->
                val p = line.split(*charArrayOf())
                if (p.size < 4) return@mapNotNull null
                val action = Action.entries.find { it.name == p[1] } ?: return@mapNotNull null
                if (category(p[0]) == null) return@mapNotNull null
                Rule(p[0], action, p[2], p[3].ifBlank { ALL })
            }
    }
}
