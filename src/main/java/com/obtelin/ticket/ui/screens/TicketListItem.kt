/*
 * Renders the search-and-actions card at the top of the ticket list. All state is hoisted to the
 * caller: query, message and previewText are MutableState objects the caller owns. Typing writes
 * query and then asks the caller to refresh. The preview and print buttons write their results
 * back into previewText and message. Printing runs as a coroutine in the caller's scope, and
 * navigation leaves through onOpenPrint and onOpenBulk.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import androidx.compose.foundation.lazy.LazyItemScope
import com.obtelin.ticket.data.print.QrPayloadFactory

/**
 * Every action in the card works on exactly the tickets list passed in; nothing here filters it by
 * query.
 */
@Composable
internal fun TicketListHeader(
    query: MutableState<String>,
    source: String,
    message: MutableState<String?>,
    previewText: MutableState<String?>,
    printerAddress: String?,
    tickets: List<Ticket>,
    ticketRepo: TicketRepository,
    prefs: AppPreferences,
    shareHelper: ShareHelper,
    pdf: PdfTicketExporter,
    printer: EscPosPrinterService,
    scope: CoroutineScope,
    onRefresh: () -> Unit,
    onOpenPrint: () -> Unit,
    onOpenBulk: () -> Unit,
) {
    JpCard {
        OutlinedTextField(

            value = query.value,
            onValueChange = { query.value = it; onRefresh() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar") },
            singleLine = true,
            shape = MaterialTheme.shapes.medium
        )
        // With an empty list, the whole share, preview, print and CSV block is left out of the
        // card.
        if (tickets.isNotEmpty()) {
            // Each of the three buttons gets weight 1f, so they split the row width equally.
            Row(Modifier.fillMaxWidth().padding(top = ObteLinSpacing.xs), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.Top) {
                OutlinedButton({ pdf.shareTickets(tickets) }, Modifier.weight(1f), shape = MaterialTheme.shapes.medium) {
                    Text("Compartir")
                }
                // Only previewText is set here; this card never displays it, so the caller has to
                // observe that state to show the preview.
                OutlinedButton({ previewText.value = pdf.buildTicketText(tickets, prefs.businessName) }, Modifier.weight(1f), shape = MaterialTheme.shapes.medium) {
                    Text("Vista previa")
                }
                // Printing is only possible once a printer address has been chosen.
                OutlinedButton({
                    // The let repeats the null check of the enabled flag, so a click can never
                    // reach the printer without an address.
                    printerAddress?.let { address ->
                        scope.launch {
                            // printTickets writes its printed count into message, which replaces any
                            // earlier message and is shown at the bottom of this card.
                            printTickets(tickets, printer, address, prefs, message)
                        }
                    }
                }, Modifier.weight(1f), enabled = printerAddress != null, shape = MaterialTheme.shapes.medium) {
                    Text("Impr.")
                }
            }
            JpPrimaryButton(
                Strings.printExport,
                onOpenPrint,
                Modifier.padding(top = ObteLinSpacing.xs)
            )
            // The CSV is built with the currency from prefs and shared under the fixed base name
            // given as the first argument.
            OutlinedButton({ shareHelper.shareCsv("tickets-obtelin", ticketRepo.ticketsCsv(tickets, prefs.currency), Strings.tickets) }, Modifier.fillMaxWidth().padding(top = ObteLinSpacing.xs), shape = MaterialTheme.shapes.medium) {
                Text("Compartir CSV")
            }
        }
        // This button appears only when source is exactly "LIVE", even if the ticket list is
        // empty.
        if (source == "LIVE") OutlinedButton(onOpenBulk, Modifier.fillMaxWidth().padding(top = ObteLinSpacing.xs), shape = MaterialTheme.shapes.medium) {
            Text("Revisar antes de enviar")
        }
        // A null message adds no text row to the card.
        message.value?.let { Text(it, Modifier.padding(top = ObteLinSpacing.xs), color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium) }
    }
}

/*
 * Renders one ticket from a list as a card that holds the full ticket detail view. The class
 * captures the list, the services and the shared mutable states once, so each call needs only a
 * row index. The same MutableState objects go to every row.
 */
@Suppress("LongParameterList")
internal class TicketListItem(
    private val items: List<Ticket>,
    private val qrFactory: QrPayloadFactory,
    private val prefs: AppPreferences,
    private val pdf: PdfTicketExporter,
    private val scope: CoroutineScope,
    private val printer: EscPosPrinterService,
    private val ticketRepo: TicketRepository,
    private val printerAddress: MutableState<String?>,
    private val message: MutableState<String?>,
    private val source: MutableState<String>,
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
            TicketCardContent(
                ticket,
                this@TicketListItem.scope,
                pdf,
                prefs,
                qrFactory,
                printer,
                printerAddress,
                message,
                source,
                ticketRepo,
                refreshRevision,
            )
        }
    }
}
