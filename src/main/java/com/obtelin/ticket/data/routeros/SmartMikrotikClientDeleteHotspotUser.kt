/*
 * Captures the username; the lambda calls deleteHotspotUser with it on whichever client receives
 * it.
 */
package com.obtelin.ticket.data.routeros

internal fun deleteHotspotUserRequest(username: String): suspend (MikrotikClient) -> Result<Unit> =
    { client -> client.deleteHotspotUser(username) }
