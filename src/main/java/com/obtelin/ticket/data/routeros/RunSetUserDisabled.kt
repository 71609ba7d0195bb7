/*
 * Forwards to the client's setUserDisabled and returns its Result unchanged.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.runSetUserDisabled(id: String, disabled: Boolean): Result<Unit> = setUserDisabled(id, disabled)
