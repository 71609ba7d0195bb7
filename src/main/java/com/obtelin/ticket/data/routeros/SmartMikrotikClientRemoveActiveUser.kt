/*
 * Passes the id straight to removeActiveUser and returns its Result unchanged.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.removeActiveUserResult(id: String): Result<Unit> =
    removeActiveUser(id)
