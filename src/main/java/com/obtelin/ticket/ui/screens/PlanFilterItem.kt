/*
 * Draws one lazy-list entry holding a card whose body is PlanFilterCardContent, handing it the
 * plan list and the three shared states. The states are read and written further down, so this
 * class only forwards them and holds nothing beyond its constructor values. Trace events bracket
 * the work only while a trace is active.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinSpacing

internal class PlanFilterItem(
    private val plans: List<String>,
    private val planMenu: MutableState<Boolean>,
    private val planFilter: MutableState<String?>,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        JpCard(contentPadding = ObteLinSpacing.sm) {
            PlanFilterCardContent(plans, planMenu, planFilter, query)(this)
        }
    }
}
