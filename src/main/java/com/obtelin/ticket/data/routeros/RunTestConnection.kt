/*
 * Calls testConnection on the client and returns its Result<RouterIdentity> as is.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.RouterIdentity

internal suspend fun MikrotikClient.runTestConnection(): Result<RouterIdentity> = testConnection()
