/*
 * Maps RouterOS REST resources for hotspot users, interfaces and device discovery into the app's
 * domain models behind the MikrotikClient interface. Each operation wraps its work in runCatching,
 * so any thrown error comes back as a failed Result instead of propagating to the caller.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserInfo
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.NetInterface
import io.ktor.client.HttpClient
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RouterOsClient : MikrotikClient {

    private lateinit var client: HttpClient

    override suspend fun hotspotUsers(): Result<List<HotspotUserInfo>> = runCatching {
        getRows("/rest/ip/hotspot/user").map { r ->
            val bytesIn = (r["bytes-in"] ?: "0").toLongOrNull() ?: 0
            // Missing or non-numeric byte counters, here and on the line above, fall back to 0, so
            // one malformed row never fails the whole list.
            val bytesOut = (r["bytes-out"] ?: "0").toLongOrNull() ?: 0
            val uptime = r["uptime"] ?: ""
            // Absent text fields become empty strings, and disabled is true only for the exact
            // string "true".
            HotspotUserInfo(
                id = r[".id"].orEmpty(),
                name = r["name"].orEmpty(),
                profile = r["profile"].orEmpty(),
                disabled = (r["disabled"] ?: "false") == "true",
                comment = r["comment"].orEmpty(),
                uptime = uptime,
                bytesIn = bytesIn,
                bytesOut = bytesOut,
            )
        }
    }

    override suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit> = runCatching {
        patchSet("/rest/ip/hotspot/user", id, buildJsonObject {
            // The flag is sent as the string "true" or "false", the same form the user rows are
            // read back in.
            put("disabled", if (disabled) "true" else "false")
        })
    }

    override suspend fun removeUser(id: String): Result<Unit> = runCatching {
        deleteId("/rest/ip/hotspot/user", id)
    }

    // Each source is optional: a failing query contributes an empty list instead of failing the whole discovery.
    override suspend fun discoverDevices(): Result<List<NetDevice>> = runCatching {
        val neighbors = runCatching { getRows("/rest/ip/neighbor") }.getOrElse { emptyList() }
        val arp = runCatching { getRows("/rest/ip/arp") }.getOrElse { emptyList() }
        val leases = runCatching { getRows("/rest/ip/dhcp-server/lease") }.getOrElse { emptyList() }
        mergeNetDevices(neighbors, arp, leases)
    }

    override suspend fun listInterfaces(): Result<List<NetInterface>> = runCatching {
        // Rows without a name are dropped after mapping, and running and disabled are false when
        // the field is absent.
        getRows("/rest/interface").map { r ->
            NetInterface(
                name = r["name"].orEmpty(),
                type = r["type"].orEmpty(),
                running = r["running"] == "true",
                disabled = r["disabled"] == "true",
            )
        }.filter { it.name.isNotBlank() }
    }

}
