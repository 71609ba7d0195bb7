/*
 * Returns a suspending lambda that asks a given client for its active-user count.
 */
package com.obtelin.ticket.data.routeros

internal fun countActiveUsersRequest(): suspend (MikrotikClient) -> Result<Int> =
    { client -> client.countActiveUsers() }
