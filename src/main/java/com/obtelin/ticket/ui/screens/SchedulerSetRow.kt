/*
 * Writes a single disabled field on one scheduler row through setRow, then reloads; a missing .id
 * becomes an empty id.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

// Enabling a scheduler entry means writing disabled=no.
internal suspend fun schedulerSetRow(
    repository: RouterRepository,
    path: String,
    row: Map<String, String>,
    enabled: Boolean,
    reload: () -> Unit,
) {
    repository.setRow(path, row[".id"] ?: "", mapOf("disabled" to if (enabled) "no" else "yes"))
    reload()
}
