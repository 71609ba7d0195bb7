/*
 * Counts what a bulk action achieved.
 */
package com.obtelin.ticket.data.repository

/** Result of a bulk action over a batch of vouchers. */
data class BulkOutcome(
    val action: BulkAction,
    val requested: Int,
    val done: Int,
    val archived: Int = 0,
    val revenueRecorded: Int = 0,
    val disconnected: Int = 0,
) {
    /**
     * Clamped at zero, so done exceeding requested gives 0, not a negative count.
     */
    val failed: Int get() = (requested - done).coerceAtLeast(0)
}
