/*
 * Groups the sales, per-plan and per-operator rows, daily totals and status counts for one report
 * window. revenue and created are recomputed from sales and statuses on every read.
 */
package com.obtelin.ticket.data.report

import com.obtelin.ticket.domain.model.TicketStatus

data class PerformanceReport(
    val window: ReportWindow,
    val sales: List<ReportSale>,
    val plans: List<PerformanceRow>,
    val operators: List<PerformanceRow>,
    val days: List<DailySales>,
    val statuses: Map<TicketStatus, Int>,
    val availablePlans: List<String>,
    val availableOperators: List<String>,
) {
    val revenue: Double get() = sales.sumOf { it.amount }
    val created: Int get() = statuses.values.sum()
}
