package com.obtelin.ticket.data.repository

/**
 * A voucher kept locally after being retired, with the reason and time of archiving.
 *
 * [row] holds the voucher's raw cells, keyed by column.
 */
data class ArchivedVoucher(
    val id: String,
    val username: String,
    val profile: String,
    val comment: String,
    /** Why it was retired. */
    val reason: String,
    val archivedAtEpochMs: Long,
    val row: Map<String, String>,
)
