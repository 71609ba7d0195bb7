/*
 * Manages a RouterOS router's hotspot users, active sessions and hotspot files, and reads its
 * system status. Each operation runs inside runCatching, so a failed request comes back as a
 * failed Result instead of throwing. Most operations first read rows from a REST path. They then
 * pick a row by a field, and use that row's ".id" in the next call.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.SystemResource
import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient : MikrotikClient {
    private lateinit var client: HttpClient

    override suspend fun deleteHotspotUser(username: String): Result<Unit> = runCatching {
        // Takes the first row whose name matches; if none matches, userId is null and nothing is
        // deleted, so an unknown username still returns success.
        val userId = getRows("/rest/ip/hotspot/user").firstOrNull { it["name"] == username }?.get(".id")
        userId?.let { deleteId("/rest/ip/hotspot/user", it) }
        Unit
    }

    // Updates the file contents if it already exists on the router, otherwise creates it.
    override suspend fun deployHotspotFile(relativePath: String, content: String): Result<Unit> = runCatching {
        // Row names carry the hotspot folder, so relativePath "login.html" is matched against
        // "hotspot/login.html".
        val fileName = "hotspot/$relativePath"
        val file = getRows("/rest/file").firstOrNull { it["name"] == fileName }
        val id = file?.get(".id")
        if (id != null) {
            patchSet("/rest/file", id, buildJsonObject { put("contents", content) })
        } else {
            putAdd("/rest/file", buildJsonObject {
                put("name", fileName)
                put("contents", content)
            })
        }
        Unit
    }

    override suspend fun systemResource(): Result<SystemResource> = runCatching {
        // If a path returns no rows, an empty map is used, so every field falls back to its
        // default rather than failing.
        val resource = getRows("/rest/system/resource").firstOrNull().orEmpty()
        val identity = getRows("/rest/system/identity").firstOrNull().orEmpty()
        SystemResource(
            identity = identity["name"] ?: "MikroTik",
            version = resource["version"].orEmpty(),
            board = resource["board-name"].orEmpty(),
            uptime = resource["uptime"].orEmpty(),
            cpuLoadPercent = resource["cpu-load"]?.toIntOrNull() ?: 0,
            freeMemoryBytes = resource["free-memory"]?.toLongOrNull() ?: 0L,
            totalMemoryBytes = resource["total-memory"]?.toLongOrNull() ?: 0L,
            freeHddBytes = resource["free-hdd-space"]?.toLongOrNull() ?: 0L,
            totalHddBytes = resource["total-hdd-space"]?.toLongOrNull() ?: 0L,
        )
    }

    override suspend fun activeUsers(): Result<List<HotspotActiveUser>> = runCatching {
        // Builds one entry per active session; byte counters that are missing or unparsable become
        // 0.
        getRows("/rest/ip/hotspot/active").map {
            HotspotActiveUser(
                id = it[".id"].orEmpty(),
                user = it["user"].orEmpty(),
                address = it["address"].orEmpty(),
                mac = it["mac-address"].orEmpty(),
                uptime = it["uptime"].orEmpty(),
                bytesIn = it["bytes-in"]?.toLongOrNull() ?: 0L,
                bytesOut = it["bytes-out"]?.toLongOrNull() ?: 0L,
            )
        }
    }

    override suspend fun removeActiveUser(id: String): Result<Unit> = runCatching {
        // id is the session's ".id", as returned in HotspotActiveUser.id by activeUsers.
        deleteId("/rest/ip/hotspot/active", id)
    }

}
