/*
 * Shows the wizard's result step inside a column: a heading with the batch count, a print design
 * picker, an HTML preview, and print and export actions. The caller owns every MutableState, so
 * the design and error message written here are seen by the rest of the wizard. Preview and
 * printing depend on the QR script being loaded.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.print.VoucherDesign
import com.obtelin.ticket.ui.print.VoucherPrintOptions
import com.obtelin.ticket.ui.print.VoucherSheet
import com.obtelin.ticket.ui.web.HtmlView

@Composable
internal fun ColumnScope.WizardContent(
    prefs: AppPreferences,
    pdf: PdfTicketExporter,
    onOpenPrint: () -> Unit,
    succeeded: MutableState<Boolean>,
    batch: MutableState<List<Ticket>>,
    requested: MutableState<Int>,
    design: MutableState<VoucherDesign>,
    busy: MutableState<Boolean>,
    qrJs: MutableState<String>,
    messageError: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // A partial batch shows kept tickets against requested ones; for example, 7 kept out of 10
    // reads "Lot partiel : 7 / 10".
    Text(
        if (succeeded.value) "Lot prêt : ${batch.value.size} tickets"
        else "Lot partiel : ${batch.value.size} / ${requested.value} tickets conservés",
        style = MaterialTheme.typography.titleMedium,
    )
    // Each option key is the enum constant's name, so valueOf maps it straight back. The picker is
    // disabled while busy.
    TicketWizardChoice("Modèle d'impression", ticketDesignLabel(design.value), VoucherDesign.entries.map { TicketWizardOption(it.name, ticketDesignLabel(it)) }, !busy.value) {
        design.value = VoucherDesign.valueOf(it)
        // The name is stored in preferences as well as in the screen state.
        prefs.voucherDesign = it
    }
    if (qrJs.value.isNotBlank()) {
        // The preview only renders the first six tickets of the batch.
        val previewHtml = remember(batch.value, design.value, qrJs.value) {
            // The preview is rebuilt only when the batch, design or script changes. Preference
            // values are read at that time, so changing only a preference does not refresh the
            // preview.
            VoucherSheet.render(batch.value.take(6), prefs.businessName, prefs.currency, prefs.hotspotDns, qrJs.value, design.value, VoucherPrintOptions(prefs.voucherShowPrice, prefs.voucherCutGuides, prefs.voucherMonochrome, prefs.voucherFooter))
        }
        HtmlView(previewHtml, Modifier.fillMaxWidth().height(300.dp))
    }
    JpPrimaryButton("Imprimer / Exporter le PDF (${batch.value.size})", {
        // printBatch receives the error states as well as the batch, design and script.
        printBatch(prefs, batch, qrJs, design, messageError, message)
    }, enabled = qrJs.value.isNotBlank())
    OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = {
        runCatching { pdf.shareTickets(batch.value) }.onFailure {
            messageError.value = true
            message.value = it.message
        }
    }) { Text("Exporter en PDF") }
    // This only calls the caller's callback and does not pass the batch along.
    TextButton(onClick = onOpenPrint) { Text("Réimprimer depuis Impression") }
}
