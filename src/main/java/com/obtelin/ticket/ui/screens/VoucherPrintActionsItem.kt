/*
 * Lays out a lazy-list row of two equal-width buttons for the selected tickets: one passes the
 * prepared HTML, the tickets and the document-name and message states to exportDocument; the other
 * hands the tickets to the PDF exporter for sharing.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

@Composable
internal fun LazyItemScope.VoucherPrintActionsItem(
    html: String,
    selectedTickets: List<Ticket>,
    ready: Boolean,
    pdf: PdfTicketExporter,
    documentName: MutableState<String>,
    messageOk: MutableState<Boolean>,
    message: MutableState<String?>
) {
    // Both buttons use weight(1f), so they split the row width evenly with sm spacing between
    // them.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
        verticalAlignment = Alignment.Top
    ) {
        // The preview button depends only on the caller's ready flag, not on how many tickets are
        // selected.
        OutlinedButton(
            onClick = { exportDocument(html, selectedTickets, documentName, messageOk, message) },
            modifier = Modifier.weight(1f),
            enabled = ready,
            shape = MaterialTheme.shapes.medium
        ) { Text(Strings.previewPdf) }
        // Sharing needs only a non-empty selection; with zero selected tickets this button is
        // disabled.
        OutlinedButton(
            onClick = { pdf.shareTickets(selectedTickets) },
            modifier = Modifier.weight(1f),
            enabled = selectedTickets.isNotEmpty(),
            shape = MaterialTheme.shapes.medium
        ) { Text(Strings.sharePdf) }
    }
}
