/*
 * Implements MikrotikClient by sending JSON requests to RouterOS REST paths such as
 * /rest/ip/service and /rest/ip/hotspot/user/profile. Every operation is wrapped in runCatching,
 * so any thrown exception, including a failed backup status check, comes back as a failed Result
 * instead of propagating. Hotspot user profiles are read as rows of string maps and turned into
 * HotspotUserProfile values. They are saved either as a new entry or as an update to an existing
 * id.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserProfile
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient(
    private val credentialsProvider: () -> RouterCredentials?
) : MikrotikClient {

    override suspend fun setServiceEnabled(id: String, enabled: Boolean): Result<Unit> = runCatching {
        // The flag is inverted and sent as a string, so enabled = true sends disabled "false".
        val payload = buildJsonObject { put("disabled", if (enabled) "false" else "true") }
        patchSet("/rest/ip/service", id, payload)
    }

    override suspend fun reboot(): Result<Unit> = runCatching {
        // A failed reboot request is ignored; the call always reports success.
        runCatching { postAction("/rest/system/reboot") }
        Unit
    }

    override suspend fun backupConfig(name: String): Result<Unit> = runCatching {
        val client = requireClient()
        val resp = client.post("/rest/system/backup/save") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("name", name) })
        }
        // A non-2xx status throws IllegalStateException carrying the status and body text, which
        // runCatching turns into a failure.
        check(resp.status.isSuccess()) { "backup: ${resp.status} ${resp.bodyAsText()}" }
    }

    override suspend fun listUserProfiles(): Result<List<HotspotUserProfile>> = runCatching {
        // Missing keys become empty strings, except that shared-users falls back to "1" and
        // limit-bytes-total is null when absent or not a whole number.
        getRows("/rest/ip/hotspot/user/profile").map { m ->
            HotspotUserProfile(
                id = m[".id"].orEmpty(),
                name = m["name"].orEmpty(),
                rateLimit = m["rate-limit"].orEmpty(),
                sharedUsers = m["shared-users"] ?: "1",
                sessionTimeout = m["session-timeout"].orEmpty(),
                limitBytesTotal = m["limit-bytes-total"]?.toLongOrNull(),
                onLogin = m["on-login"].orEmpty(),
            )
        }
    }

    override suspend fun saveUserProfile(profile: HotspotUserProfile): Result<Unit> = runCatching {
        val payload = buildJsonObject {
            hotspotUserProfileFields(profile).forEach { (key, value) -> put(key, value) }
        }
        // A blank id, as on a profile not yet stored, adds a new entry; any other id patches that
        // existing entry.
        if (profile.id.isBlank()) putAdd("/rest/ip/hotspot/user/profile", payload)
        else patchSet("/rest/ip/hotspot/user/profile", profile.id, payload)
    }

    override suspend fun deleteUserProfile(id: String): Result<Unit> = runCatching {
        deleteId("/rest/ip/hotspot/user/profile", id)
    }

}
