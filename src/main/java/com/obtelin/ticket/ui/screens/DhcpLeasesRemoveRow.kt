/*
 * Deletes one lease row by its .id through the repository, then reloads; reload runs only if
 * removeRow returns normally.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Revoke a single DHCP lease, then reload the list.
 */
internal suspend fun dhcpLeasesRemoveRow(
    repository: RouterRepository,
    path: String,
    row: Map<String, String>,
    reload: () -> Unit,
) {
    repository.removeRow(path, row[".id"] ?: "")
    reload()
}
