/*
 * Serializable sales totals with a derived per-ticket average.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * The average is 0.0 when ticketCount is zero; 3300.0 over 3 tickets gives 1100.0.
 */
@Serializable
data class SalesSummary(
    /** 合計売上額（例: 3300.0） */
    val revenue: Double = 0.0,
    /** 発券枚数 */
    val ticketCount: Int = 0,
) {
    /** 1枚あたり平均売上額 */
    val avgPerTicket: Double
        get() = if (ticketCount > 0) revenue / ticketCount else 0.0
}
