/*
 * Returns the client's hotspotUsers Result directly, adding no mapping, filtering or error
 * handling.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.HotspotUserInfo

internal suspend fun hotspotUsersRequest(client: MikrotikClient): Result<List<HotspotUserInfo>> =
    client.hotspotUsers()
