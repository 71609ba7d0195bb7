/*
 * Puts the report summary in a card as one lazy-list item. The report, the currency and the
 * generated-time state pass through to AnalyticsScreenReportSummary.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.ui.components.JpCard

@Suppress("unused", "MagicNumber", "DestructuringDeclarationWithTooManyEntries", "TooManyFunctions")
internal class AnalyticsScreenSummaryCard(
    private val report: PerformanceReport,
    private val currency: String,
    private val generatedDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The state holder, not its value, is handed on, so the summary reads the current update
        // time each time it composes.
        JpCard { AnalyticsScreenReportSummary(report, currency, generatedDelegate)(this) }
    }
}
