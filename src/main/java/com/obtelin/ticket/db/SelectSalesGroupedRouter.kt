/*
 * Same shape as SelectSalesGrouped, so callers must handle null revenue.
 */
package com.obtelin.ticket.db

data class SelectSalesGroupedRouter(
    val planName: String,
    val ticketCount: Long,
    val revenue: Double?,
)
