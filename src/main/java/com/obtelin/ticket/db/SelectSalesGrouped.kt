/*
 * Holds one per-plan sales row whose revenue total may be null.
 */
package com.obtelin.ticket.db

data class SelectSalesGrouped(
    val planName: String,
    val ticketCount: Long,
    val revenue: Double?,
)
