/*
 * Captures the backup name; the returned lambda calls backupConfig on whichever client receives
 * it.
 */
package com.obtelin.ticket.data.routeros

internal fun backupConfigRequest(name: String): suspend (MikrotikClient) -> Result<Unit> =
    { client -> client.backupConfig(name) }
