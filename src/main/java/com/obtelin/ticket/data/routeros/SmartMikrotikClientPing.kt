/*
 * Passes address and count straight to ping and returns its Result unchanged.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.pingResult(address: String, count: Int): Result<Int?> =
    ping(address, count)
