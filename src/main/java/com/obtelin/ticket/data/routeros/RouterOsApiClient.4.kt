/*
 * Implements MikrotikClient by sending RouterOS API command sentences through a session and
 * turning the replies into domain objects. Each method opens its own session, runs one or more
 * talk calls in it and wraps the work in runCatching, so errors come back as a failed Result.
 * Replies are read as maps of attribute name to string value.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotServer
import com.obtelin.ticket.domain.model.NetDevice
import com.obtelin.ticket.domain.model.NetInterface
import java.util.concurrent.CancellationException

class RouterOsApiClient : MikrotikClient {

    private companion object

    override suspend fun setUserDisabled(id: String, disabled: Boolean): Result<Unit> = runCatching {
        session { s ->
            s.talk(
                listOf(
                    "/ip/hotspot/user/set", "=.id=$id",
                    "=disabled=${if (disabled) "yes" else "no"}",
                ),
            )
            // Returning Unit discards the reply from talk so the result matches Result<Unit>.
            Unit
        }
    }

    override suspend fun removeUser(id: String): Result<Unit> = runCatching {
        session { s ->
            s.talk(listOf("/ip/hotspot/user/remove", "=.id=$id"))
            Unit
        }
    }

    override suspend fun discoverDevices(): Result<List<NetDevice>> = runCatching {
        session { s ->
            // Each table is optional; a failed query is treated as empty.
            val nb = runCatching { s.talk(listOf("/ip/neighbor/print")) }.getOrDefault(emptyList())
            val arp = runCatching { s.talk(listOf("/ip/arp/print")) }.getOrDefault(emptyList())
            val leases = runCatching { s.talk(listOf("/ip/dhcp-server/lease/print")) }.getOrDefault(emptyList())
            mergeNetDevices(nb, arp, leases)
        }
    }

    override suspend fun listInterfaces(): Result<List<NetInterface>> = runCatching {
        session { s ->
            s.talk(listOf("/interface/print")).map {
                // A flag counts as set only when its value is exactly "true", so a missing value
                // reads as false. Rows whose name is blank are dropped after mapping.
                NetInterface(
                    name = it["name"].orEmpty(),
                    type = it["type"].orEmpty(),
                    running = it["running"] == "true",
                    disabled = it["disabled"] == "true",
                )
            }.filter { it.name.isNotBlank() }
        }
    }

    override suspend fun listHotspotServers(): Result<List<HotspotServer>> = runCatching {
        session { s ->
            val servers = s.talk(listOf("/ip/hotspot/print"))
            // Profiles are optional; servers are still listed without them.
            val profiles = try {
                s.talk(listOf("/ip/hotspot/profile/print"))
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops and is not turned into an
                // empty profile list.
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            mapHotspotServers(servers, profiles)
        }
    }

    override suspend fun ping(address: String, count: Int): Result<Int> = runCatching {
        session { s ->
            val replies = s.talk(listOf("/ping", "=address=$address", "=count=$count"))
            // Each reply that has a non-blank time is counted as one answered echo.
            val replied = replies.count { !it["time"].isNullOrBlank() }
            // If no reply has a time, the largest parsable received value is used instead. For
            // example, received values of 0, 1 and 2 give 2, and no parsable value gives 0.
            if (replied > 0) replied else
                replies.mapNotNull { it["received"]?.toIntOrNull() }.maxOrNull() ?: 0
        }
    }

}
