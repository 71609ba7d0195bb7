/*
 * Returns the client's listHotspotProfiles Result directly, keeping the data-layer
 * HotspotProfileDto type unmapped.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun listHotspotProfilesRequest(client: MikrotikClient): Result<List<HotspotProfileDto>> =
    client.listHotspotProfiles()
