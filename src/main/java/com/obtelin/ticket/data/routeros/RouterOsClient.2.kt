/*
 * Talks to a RouterOS device through its REST API using Ktor's HttpClient: it reads the router's
 * identity and creates hotspot profiles and users. Every public method wraps its requests in
 * runCatching, so request errors and identity mismatches come back as a failed Result and are not
 * thrown. When a router config is set, testConnection checks the device's identity against it
 * before reporting success.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.InternetPlan
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterIdentity
import com.obtelin.ticket.domain.model.Ticket
import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient(
    private var client: HttpClient,
) : MikrotikClient {

    /**
     * Target router settings; while this is null, testConnection skips both identity checks and
     * returns whatever the device reports.
     */
    private var router: RouterConfig? = null

    override suspend fun testConnection(): Result<RouterIdentity> = runCatching {
        val identity = readIdentity()
        val router = router
        // The fingerprint comparison takes precedence when the config has one; otherwise the
        // endpoint check runs. Either mismatch throws through error(), and runCatching turns that
        // into a failed Result. The message falls back to the serial number when the identity name
        // is blank.
        if (router != null && router.hasStrongFingerprint() && !router.identityMatches(identity)) {
            error("Autre routeur sur ${router.apiHost()} (${identity.identity.ifBlank { identity.serialNumber }})")
        } else if (router != null && !router.acceptsEndpointIdentity(router.apiHost(), identity)) {
            error("Autre routeur sur ${router.apiHost()} (${identity.identity.ifBlank { identity.serialNumber }})")
        }
        identity
    }

    private suspend fun readIdentity(): RouterIdentity {
        // These two reads are required, so a failing request fails the caller. An empty response
        // only yields an empty map, and the defaults below then apply.
        val res = getRows("/rest/system/resource").firstOrNull().orEmpty()
        val id = getRows("/rest/system/identity").firstOrNull().orEmpty()
        // Routerboard and license data are optional; a failing request yields empty values.
        val rb = runCatching { getRows("/rest/system/routerboard").firstOrNull().orEmpty() }.getOrDefault(emptyMap())
        val lic = runCatching { getRows("/rest/system/license").firstOrNull().orEmpty() }.getOrDefault(emptyMap())
        return RouterIdentity(
            id["name"] ?: "MikroTik",
            res["version"] ?: "unknown",
            res["board-name"],
            rb["serial-number"].orEmpty().trim(),
            lic["system-id"].orEmpty().trim(),
        )
    }

    override suspend fun listHotspotProfiles(): Result<List<HotspotProfileDto>> = runCatching {
        getRows("/rest/ip/hotspot/user/profile")
            .map { row -> HotspotProfileDto(id = row[".id"], name = row["name"]) }
    }

    override suspend fun upsertHotspotProfile(plan: InternetPlan): Result<String> = runCatching {
        // Without a stored profile name, one is derived from the plan id; for example, id
        // "abcdef123456" gives "obtelin-abcdef12".
        val name = plan.routerProfileName ?: "obtelin-${plan.id.take(8)}"
        val payload = buildJsonObject {
            hotspotPlanProfileFields(plan, name).forEach { (k, v) -> put(k, v) }
        }
        // Matching by name lets repeated calls update the existing profile by its .id instead of
        // adding another one; if names are duplicated, the first match is used.
        val existing = getRows("/rest/ip/hotspot/user/profile")
            .firstOrNull { it["name"] == name }
            ?.get(".id")
        if (existing != null) patchSet("/rest/ip/hotspot/user/profile", existing, payload)
        else putAdd("/rest/ip/hotspot/user/profile", payload)
        name
    }

    override suspend fun createHotspotUser(
        ticket: Ticket,
        profileName: String,
        comment: String,
        limitUptime: String,
        dataLimitBytes: Long?,
        hotspotServer: String,
    ): Result<Unit> = runCatching {
        val payload = buildJsonObject {
            hotspotTicketFields(ticket, profileName, comment, limitUptime, dataLimitBytes, hotspotServer)
                .forEach { (k, v) -> put(k, v) }
        }
        // Unlike the profile upsert, no lookup runs before this add.
        putAdd("/rest/ip/hotspot/user", payload)
        Unit
    }

}
