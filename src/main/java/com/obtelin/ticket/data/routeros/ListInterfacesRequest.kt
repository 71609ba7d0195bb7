/*
 * Returns the client's listInterfaces Result directly, with no mapping or error handling.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.NetInterface

internal suspend fun listInterfacesRequest(client: MikrotikClient): Result<List<NetInterface>> =
    client.listInterfaces()
