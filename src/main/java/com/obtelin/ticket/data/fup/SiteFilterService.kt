/*
 * Site access per hotspot profile, kept on the router alone: the profile's users join an address
 * list (the profile's own address-list, set to jpc-site-<profile> when it has none), and each
 * blocked domain is a forward "reject tcp-reset" rule on its TLS host for that list, placed before
 * the first static filter rule. The rule's comment "jpc-site|<profile>|<category or +>" is what
 * current() reads back, so the router stays the source of truth. A category's domains are the
 * site filter's (SiteFilter.CATEGORIES); "+" marks a custom site.
 */
package com.obtelin.ticket.data.fup

import com.obtelin.ticket.data.filter.SiteFilter
import com.obtelin.ticket.data.repository.RouterRepository

class SiteFilterService(private val repo: RouterRepository) {

    /** A profile's blocked categories (SiteFilter category ids) and custom sites. */
    data class ProfileFilter(val profile: String, val categories: Set<String>, val custom: List<String>)

    companion object {
        const val TAG = "jpc-site"
        private const val FILTER = "/ip/firewall/filter"
        private const val PROFILES = "/ip/hotspot/user/profile"
    }

    /** Every profile that has rules on the router, by profile name. */
    suspend fun current(): Map<String, ProfileFilter> =
        repo.listTable(FILTER).getOrThrow().mapNotNull { row ->
            val parts = row["comment"].orEmpty().split('|')
            if (parts.size == 3 && parts[0] == TAG) Triple(parts[1], parts[2], row["tls-host"].orEmpty()) else null
        }.groupBy { it.first }.mapValues { (profile, rows) ->
            ProfileFilter(
                profile,
                rows.filter { it.second != "+" }.map { it.second }.toSet(),
                rows.filter { it.second == "+" }.map { it.third }.distinct(),
            )
        }

    /** Replaces the profile's rules by one per domain of [categories] and one per [custom] site. */
    suspend fun save(profile: String, categories: Set<String>, custom: List<String>): Result<Unit> = runCatching {
        remove(profile).getOrThrow()
        val prof = repo.listTable(PROFILES, mapOf("name" to profile)).getOrThrow().firstOrNull()
            ?: error("Profile '$profile' not found")
        val list = prof["address-list"].orEmpty().ifBlank {
            "$TAG-$profile".also { repo.setRow(PROFILES, prof[".id"]!!, mapOf("address-list" to it)).getOrThrow() }
        }
        val anchor = repo.listTable(FILTER).getOrThrow().firstOrNull { it["dynamic"] != "true" }?.get(".id")
        val hosts = categories.flatMap { c -> SiteFilter.category(c)?.hosts.orEmpty().filter { it.isNotBlank() }.map { c to it } } +
            custom.map { "+" to it }
        for ((mark, host) in hosts) {
            val row = mutableMapOf(
                "chain" to "forward", "protocol" to "tcp", "dst-port" to "443", "tls-host" to host,
                "src-address-list" to list, "action" to "reject", "reject-with" to "tcp-reset",
                "comment" to "$TAG|$profile|$mark",
            )
            if (anchor != null) row["place-before"] = anchor
            repo.addRow(FILTER, row).getOrThrow()
        }
    }

    /** Drops every rule of the profile; its address list stays on the profile. */
    suspend fun remove(profile: String): Result<Unit> = runCatching {
        repo.listTable(FILTER).getOrThrow()
            .filter { it["comment"].orEmpty().startsWith("$TAG|$profile|") }
            .mapNotNull { it[".id"] }.forEach { repo.removeRow(FILTER, it).getOrThrow() }
    }
}
