/*
 * Forwards to the client's setServiceEnabled and returns its Result unchanged.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.runSetServiceEnabled(id: String, enabled: Boolean): Result<Unit> = setServiceEnabled(id, enabled)
