/*
 * Issues one router command for a lease row, then calls reload so the caller refreshes the list.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Promote a dynamic DHCP lease to a static one by running the
 * `make-static` command under [path] for the row's `.id`.
 */
internal suspend fun dhcpLeasesMakeStatic(
    repository: RouterRepository,
    path: String,
    row: Map<String, String>,
    reload: () -> Unit,
) {
    // A row lacking .id sends an empty id.
    repository.runCommand("$path/make-static", mapOf(".id" to (row[".id"] ?: "")))
    reload()
}
