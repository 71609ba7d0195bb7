/*
 * Shows the daily trend chart in a card as one lazy-list item. An instance can be used wherever
 * composable LazyItemScope content is expected.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.ui.components.JpCard

@Suppress("unused", "MagicNumber", "DestructuringDeclarationWithTooManyEntries", "TooManyFunctions")
internal class AnalyticsScreenTrendCard(
    private val report: PerformanceReport,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        JpCard { AnalyticsScreenTrendChart(report)(this) }
    }
}
