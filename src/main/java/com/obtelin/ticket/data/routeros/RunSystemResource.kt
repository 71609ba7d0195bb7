/*
 * Calls systemResource on the client and passes its Result<SystemResource> straight through.
 */
package com.obtelin.ticket.data.routeros

import com.obtelin.ticket.domain.model.SystemResource

internal suspend fun MikrotikClient.runSystemResource(): Result<SystemResource> = systemResource()
