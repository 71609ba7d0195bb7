/*
 * Immutable record keeping one voucher row as JSON text, with its archive reason and time.
 */
package com.obtelin.ticket.db

data class VoucherArchive(
    val id: String,
    val routerId: String,
    val username: String,
    val rowJson: String,
    val reason: String,
    val archivedAt: Long,
    val restoredAt: Long?,
)
