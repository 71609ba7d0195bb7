/*
 * Shows the PDF save button for the selected tickets, followed by a hint about the system print
 * dialog. A click runs exportDocument with the HTML, the tickets, and the documentName, messageOk
 * and message states. ready is passed to the button alongside the click callback.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpPrimaryButton

internal class SavePdfItem(
    private val selectedTickets: List<Ticket>,
    private val html: String,
    private val ready: Boolean,
    private val documentName: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The label counts the selected tickets; for example, three selected gives "Enregistrer le
        // PDF (3 tickets)".
        JpPrimaryButton(
            "Enregistrer le PDF (${selectedTickets.size} tickets)",
            { exportDocument(html, selectedTickets, documentName, messageOk, message) },
            enabled = ready,
        )
        // The hint is fixed text in bodySmall and reads no state.
        Text(
            "Dans le dialogue système : choisissez « Enregistrer au format PDF », puis enregistrez dans Téléchargements ou le dossier de votre choix.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
