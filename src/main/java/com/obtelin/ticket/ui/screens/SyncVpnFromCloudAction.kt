/*
 * Runs the repository's VPN cloud sync and returns any failure as a Result.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

internal class SyncVpnFromCloudAction(
    private val repo: RouterRepository,
) {
    /**
     * On success, the Result carries the repository's Boolean unchanged.
     */
    suspend operator fun invoke(): Result<Boolean> = runCatching { repo.syncVpnFromCloud() }
}
