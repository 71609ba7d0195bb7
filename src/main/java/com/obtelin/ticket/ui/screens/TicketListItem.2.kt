/*
 * Renders one ticket from a list as a card that holds the full ticket detail view. The class
 * captures the list, the services and the shared mutable states once, so each call needs only a
 * row index. The same MutableState objects go to every row.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.data.print.QrPayloadFactory
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpCard
import kotlinx.coroutines.CoroutineScope

@Suppress("LongParameterList")
private class TicketListItem(
    private val items: List<Ticket>,
    private val qrFactory: QrPayloadFactory,
    private val prefs: AppPreferences,
    private val pdf: PdfTicketExporter,
    private val scope: CoroutineScope,
    private val printer: EscPosPrinterService,
    private val ticketRepo: TicketRepository,
    private val printerAddress: MutableState<String>,
    private val message: MutableState<String?>,
    private val source: MutableState<TicketInputSource>,
    private val refreshRevision: MutableState<Int>,
) {
    /**
     * The LazyItemScope parameter only fits the item-content shape and is never read.
     */
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie in 0 until items.size, otherwise the list lookup throws; a list of 3
        // tickets accepts only 0 to 2.
        val ticket = items[index]
        JpCard {
            TicketDetailContent(
                ticket,
                qrFactory,
                prefs,
                pdf,
                this@TicketListItem.scope,
                printer,
                ticketRepo,
                printerAddress,
                message,
                source,
                refreshRevision,
            )
        }
    }
}
