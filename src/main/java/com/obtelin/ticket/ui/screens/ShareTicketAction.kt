/*
 * Callback that shares one ticket by passing it as a one-element list to the PDF exporter.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.domain.model.Ticket

internal class ShareTicketAction(
    private val pdf: PdfTicketExporter,
    private val ticket: Ticket
) : () -> Unit {
    override fun invoke() {
        pdf.shareTickets(listOf(ticket))
    }
}
