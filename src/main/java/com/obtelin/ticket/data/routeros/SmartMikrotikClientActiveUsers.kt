/*
 * Builds a suspending lambda that fetches a given client's hotspot active users.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotActiveUser

internal fun activeUsersRequest(): suspend (MikrotikClient) -> Result<List<HotspotActiveUser>> =
    { client -> client.activeUsers() }
