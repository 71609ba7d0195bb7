/*
 * Holds the totals and per-plan breakdown that ConsumptionCalculator builds for one window.
 */
package com.obtelin.ticket.data.report

data class ConsumptionReport(
    val window: ConsumptionWindow,
    val plans: List<PlanConsumption>,
    val topVouchers: List<VoucherConsumption>,
    val soldTotal: Int,
    val revenueTotal: Double,
    val bytesTotal: Long,
    val bytesDown: Long,
    val bytesUp: Long,
    val uptimeTotalSeconds: Long,
    val unusedTotal: Int,
    /** Windowed modes only: used vouchers whose sell day could not be established (unparseable
     *  stamp or no validity). They are excluded from the totals and counted here instead. */
    val undatedUsed: Int,
    val dailySold: List<Pair<String, Int>>,
) {
    /**
     * Average revenue per sold voucher, returning 0.0 when nothing was sold instead of dividing by
     * zero.
     */
    val avgRevenue: Double get() = if (soldTotal > 0) revenueTotal / soldTotal else 0.0
}
