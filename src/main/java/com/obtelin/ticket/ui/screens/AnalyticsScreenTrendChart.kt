/*
 * Turns the report's daily totals into a bar chart under a section header, with one bar per entry
 * of report.days in list order.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.domain.model.TrendPoint
import com.obtelin.ticket.ui.components.BarChart
import com.obtelin.ticket.ui.components.JpSectionHeader

@Suppress("unused", "MagicNumber", "DestructuringDeclarationWithTooManyEntries", "TooManyFunctions")
internal class AnalyticsScreenTrendChart(
    private val report: PerformanceReport,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        JpSectionHeader("Évolution quotidienne")
        // Labels are day/month with no padding or year, so 5 March becomes "5/3". The same date in
        // two different years would share a label.
        BarChart(report.days.map { entity ->
                TrendPoint("${entity.day.dayOfMonth}/${entity.day.monthNumber}", entity.amount)
            })
    }
}
