/*
 * Deletes one scheduler row by its .id, then reloads; a missing .id is sent empty.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

internal suspend fun schedulerRemoveRow(
    repository: RouterRepository,
    path: String,
    row: Map<String, String>,
    reload: () -> Unit,
) {
    repository.removeRow(path, row[".id"] ?: "")
    reload()
}
