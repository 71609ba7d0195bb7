/*
 * Lays out the report headline inside a column: total revenue with its currency, ticket counts and
 * the last update time.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.ui.print.PerformanceReportSheet
import com.obtelin.ticket.ui.theme.ObteLinColors

@Suppress("unused", "MagicNumber", "DestructuringDeclarationWithTooManyEntries", "TooManyFunctions")
internal class AnalyticsScreenReportSummary(
    private val report: PerformanceReport,
    private val currency: String,
    private val generatedDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: ColumnScope,
    ) {
        Text("Ventes enregistrées", style = MaterialTheme.typography.titleMedium)
        // PerformanceReportSheet.money formats the revenue, and the currency code follows after
        // one space.
        Text("${PerformanceReportSheet.money(report.revenue)} $currency", color = ObteLinColors.success, style = MaterialTheme.typography.headlineMedium)
        // Sales rows are reduced to distinct ticket ids, so a ticket that appears in several rows
        // counts once: ids A, A, B give 2 tickets in the log.
        Text("${report.created} tickets créés • ${report.sales.map { entity -> entity.ticketId }.distinct().size} tickets au journal")
        Text("Mis à jour : ${generatedDelegate.value}", style = MaterialTheme.typography.bodySmall)
    }
}
