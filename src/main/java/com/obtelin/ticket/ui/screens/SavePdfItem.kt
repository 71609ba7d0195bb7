/*
 * Shows the PDF save button for the selected tickets, followed by a hint about the system print
 * dialog. A click runs exportDocument with the HTML, the tickets, and the documentName, messageOk
 * and message states. ready is passed to the button alongside the click callback.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpPrimaryButton

import kotlin.jvm.functions.Function3

/**
 * Bouton enregistrement PDF.
 */
internal class SavePdfItem(
    private val selectedTickets: List<Ticket>,
    private val html: String,
    private val ready: Boolean,
    private val documentName: MutableState<String>,
    private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {

    override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
        if ((i and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(-1881720592, i, -1, "com.obtelin.ticket.ui.screens.VoucherPrintScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (VoucherPrintScreen.kt:316)")
        }

        // The label counts the selected tickets; for example, three selected gives "Enregistrer le
        // PDF (3 tickets)".
        val text = "Enregistrer le PDF (${selectedTickets.size} tickets)"
        composer.startReplaceGroup(-1224400529)
        // The click callback is rebuilt when html differs by equality or selectedTickets is a
        // different list instance. Otherwise the cached lambda is reused.
        val invalid = composer.changed(html) or composer.changedInstance(selectedTickets)
        var remembered = composer.rememberedValue()
        if (invalid || remembered == Composer.Empty) {
            remembered = { exportDocument(html, selectedTickets, documentName, messageOk, message) }
            composer.updateRememberedValue(remembered)
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = remembered as () -> Unit
        composer.endReplaceGroup()

        JpPrimaryButton(
            text,
            onClick,
            null,
            ready,
            false,
            composer,
            0,
            20
        )
        // The hint is fixed text in bodySmall and reads no state.
        Text(
            "Dans le dialogue système : choisissez « Enregistrer au format PDF », puis enregistrez dans Téléchargements ou le dossier de votre choix.",
            null,
            0L,
            0L,
            null,
            null,
            null,
            0L,
            null,
            null,
            0L,
            0,
            false,
            0,
            0,
            null,
            MaterialTheme.typography.bodySmall,
            composer,
            6,
            0,
            65534
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
