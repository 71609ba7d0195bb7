/*
 * Reads router tables through list(), treating a failed read as empty, and passes them with the
 * WAN set from sides() to NetworkMapKit.build.
 */
@file:JvmName("NetworkMapKt")

package com.obtelin.ticket.data.devices

import com.obtelin.ticket.data.security.RouterOps
import com.obtelin.ticket.data.security.sides

/** Pull every table we need off the router and fold it into the map model. */
suspend fun RouterOps.networkMap(): NetworkMap {
    // A table that fails to load counts as empty.
    suspend fun table(path: String): List<Map<String, String>> = list(path).getOrElse { emptyList() }

    // Only the first row is read; a missing table or field gives an empty string.
    val identity = table("/system/identity").firstOrNull()?.get("name").orEmpty()
    val board = table("/system/resource").firstOrNull()?.get("board-name").orEmpty()

    // Both registration tables are joined, so clients from either wireless menu are included.
    val wifi = table("/interface/wireless/registration-table") +
        table("/interface/wifi/registration-table")

    // Each table is fetched in turn, in argument order.
    return NetworkMapKit.build(
        identity = identity,
        board = board,
        wan = sides().wan.toSet(),
        interfaces = table("/interface"),
        bridgeHosts = table("/interface/bridge/host"),
        wireless = wifi,
        leases = table("/ip/dhcp-server/lease"),
        arp = table("/ip/arp"),
        neighbors = table("/ip/neighbor"),
    )
}

/** Function form of [RouterOps.networkMap], as the screens call it. */
@JvmName("networkMapOf")
suspend fun networkMap(ops: RouterOps): NetworkMap = ops.networkMap()
