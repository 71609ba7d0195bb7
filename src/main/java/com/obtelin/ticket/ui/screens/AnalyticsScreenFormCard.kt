/*
 * Wraps the analytics form in a card as one lazy-list item. The class is itself a composable
 * LazyItemScope function, so an instance can be passed wherever such item content is expected.
 * Every constructor argument is forwarded unchanged to AnalyticsScreenFormContent, which becomes
 * the card's content.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.report.PerformanceReport
import com.obtelin.ticket.data.report.ReportPreset
import com.obtelin.ticket.data.report.ReportWindow
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.ui.components.JpCard
import kotlinx.datetime.LocalDate

@Suppress("unused", "MagicNumber", "DestructuringDeclarationWithTooManyEntries", "TooManyFunctions")
internal class AnalyticsScreenFormCard(
    private val site: String,
    private val sites: List<RouterConfig>,
    private val siteIdDelegate: MutableState<String>,
    private val planDelegate: MutableState<String>,
    private val operatorDelegate: MutableState<String>,
    private val today: LocalDate,
    private val presetDelegate: MutableState<ReportPreset>,
    private val windowDelegate: MutableState<ReportWindow>,
    private val startDelegate: MutableState<String>,
    private val endDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
    private val reportDelegate: MutableState<PerformanceReport>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The MutableState holders are passed on as holders, not as their current values. The form
        // content therefore works on the same state the caller owns and sees later changes to it.
        JpCard(content = AnalyticsScreenFormContent(site, sites, siteIdDelegate, planDelegate, operatorDelegate, today, presetDelegate, windowDelegate, startDelegate, endDelegate, errorDelegate, reportDelegate))
    }
}
