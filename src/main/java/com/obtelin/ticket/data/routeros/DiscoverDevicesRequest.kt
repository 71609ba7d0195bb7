/*
 * Returns the client's discoverDevices Result as is, with no filtering or retry here.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.NetDevice

internal suspend fun discoverDevicesRequest(client: MikrotikClient): Result<List<NetDevice>> =
    client.discoverDevices()
