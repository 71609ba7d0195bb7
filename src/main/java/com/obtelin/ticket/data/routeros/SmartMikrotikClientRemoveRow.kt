/*
 * Forwards path and id to removeRow and returns its Result unchanged.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.removeRowResult(path: String, id: String): Result<Unit> =
    removeRow(path, id)
