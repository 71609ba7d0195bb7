/*
 * Returns the client's listServices Result directly, with no mapping or error handling.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterService

internal suspend fun listServicesRequest(client: MikrotikClient): Result<List<RouterService>> =
    client.listServices()
