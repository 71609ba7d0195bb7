/*
 * Compares two sales summaries for one report period; deltas, percentages and up flags are
 * recomputed from current and previous on each read, never stored.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Aggregated comparison between a CURRENT window and a PREVIOUS window.
 */
@Serializable
data class SalesComparison(
    val period: ReportPeriod,
    val current: SalesSummary = SalesSummary(),
    val previous: SalesSummary = SalesSummary(),
    val currency: String = "CDF",
) {
    val revenueDelta: Double get() = current.revenue - previous.revenue
    val ticketDelta: Int get() = current.ticketCount - previous.ticketCount

    /**
     * Percentage change of the revenue. Returns `null` when the previous
     * window has no revenue (avoids infinity / divide-by-zero).
     */
    val revenueDeltaPct: Double? get() =
        if (previous.revenue > 0.0) (revenueDelta / previous.revenue) * 100.0 else null

    /**
     * The integer delta is widened before dividing, so 3 tickets against 4 gives -25.0 rather than
     * 0.
     */
    val ticketDeltaPct: Double? get() =
        if (previous.ticketCount > 0) (ticketDelta.toDouble() / previous.ticketCount) * 100.0 else null

    /**
     * A zero delta counts as up, so unchanged figures read as a rise.
     */
    val revenueUp: Boolean get() = revenueDelta >= 0.0
    val ticketsUp: Boolean get() = ticketDelta >= 0
}
