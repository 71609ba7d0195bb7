/*
 * Captures six hotspot-user arguments so a later client call receives them unchanged.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.Ticket

/**
 * The nullable dataLimitBytes is passed through as-is, so null reaches createHotspotUser
 * untouched.
 */
internal fun createHotspotUserRequest(
    ticket: Ticket,
    profileName: String,
    comment: String,
    limitUptime: String,
    dataLimitBytes: Long?,
    hotspotServer: String,
): suspend (MikrotikClient) -> Result<Unit> = { client ->
    client.createHotspotUser(ticket, profileName, comment, limitUptime, dataLimitBytes, hotspotServer)
}
