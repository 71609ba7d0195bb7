/*
 * Draws one lazy-list entry holding a card whose body is PlanFilterCardContent, handing it the
 * plan list and the three shared states. The states are read and written further down, so this
 * class only forwards them and holds nothing beyond its constructor values. Trace events bracket
 * the work only while a trace is active.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlin.jvm.functions.Function3

/**
 * Carte de filtre : menu des plans et champ de recherche.
 */
internal class PlanFilterItem(
    private val plans: List<String>,
    private val planMenu: MutableState<Boolean>,
    private val planFilter: MutableState<String?>,
    private val query: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
        // When the caller's flags report nothing changed and the composer allows skipping, the
        // card is not rebuilt and the content already on screen is kept.
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(1406324015, i, -1, "com.obtelin.ticket.ui.screens.VoucherPrintScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VoucherPrintScreen.kt:283)")
        }

        // The card body is wrapped by rememberComposableLambda under a fixed key, so the same
        // wrapper is reused across recompositions.
        JpCard(
            null,
            0L,
            ObteLinSpacing.sm,
            null,
            null,
            rememberComposableLambda(
                -105207481, true, PlanFilterCardContent(plans, planMenu, planFilter, query), composer, 54
            ),
            composer,
            196992,
            27
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
