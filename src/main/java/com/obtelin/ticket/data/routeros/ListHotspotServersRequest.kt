/*
 * Returns the client's listHotspotServers Result directly, with no mapping or error handling.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotServer

internal suspend fun listHotspotServersRequest(client: MikrotikClient): Result<List<HotspotServer>> =
    client.listHotspotServers()
