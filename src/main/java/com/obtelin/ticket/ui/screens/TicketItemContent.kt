/*
 * Draws one ticket row of a lazy list: it picks the ticket at the given index and wraps
 * TicketCardContent in a card. The selection set, the cutting flag and the message states are
 * passed through unchanged. The card content therefore reads and updates state shared by all rows.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.Lambda

class TicketItemContent(
    private val items: List<Ticket>,
    private val selected: MutableState<MutableSet<Int>>,
    private val cutting: MutableState<Boolean>,
    private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String>,
) : Lambda(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(item: LazyItemScope, index: Int, composer: Composer, i: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")

        // Change bits are filled in for whichever parameters the caller left unknown: 4 or 2 for
        // the item scope, and 32 or 16 for the index.
        var resolvedI = if ((i and 6) == 0) (if (composer.changed(item)) 4 else 2) or i else i
        if ((i and 0x30) == 0) {
            resolvedI = resolvedI or if (composer.changed(index)) 32 else 16
        }

        // Skips only when the scope and index are both unchanged, bit 128 is set and the lowest
        // bit is clear. For example, 2 + 16 + 128 = 146 skips, while a changed index gives 2 + 32
        // + 128 = 162 and recomposes.
        if ((resolvedI and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-632812321, resolvedI, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
        }

        // index comes from the lazy list and must lie within items, or the lookup throws.
        val ticket = items[index]

        composer.startReplaceGroup(-410281641)
        JpCard(
            null,
            0L,
            ObteLinSpacing.sm,
            null,
            null,
            rememberComposableLambda(
                1315756025, true, TicketCardContent(ticket, selected, cutting, messageOk, message), composer, 54
            ),
            composer,
            196992,
            27
        )
        composer.endReplaceGroup()

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
