/*
 * Removes the row whose .id entry is given from the table at path, then calls reload.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

internal suspend fun removePppoeRow(
    repository: RouterRepository,
    path: String,
    row: Map<String, String>,
    reload: () -> Unit
) {
    val id = row[".id"].orEmpty()
    repository.removeRow(path, id)
    reload()
}
