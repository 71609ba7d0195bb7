/*
 * Calls reboot and returns its Result of Unit unchanged, adding nothing.
 */
package com.obtelin.ticket.data.routeros

internal suspend fun MikrotikClient.rebootResult(): Result<Unit> =
    reboot()
