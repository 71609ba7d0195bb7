/*
 * Makes the full-width "Imprimer" list item that starts printing the selected tickets to the
 * chosen printer address. A click resets the shared progress counters and sets cutting to true. It
 * then launches PrintTicketsJob in the given scope with a copy of the selection, and hands the job
 * the same sent, message and cutting states. The button stays disabled while cutting is true, so a
 * second job cannot start until cutting is false again.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.domain.model.Ticket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The state holders are shared with the rest of the screen; this item only reads and writes them
 * and never creates them.
 */
internal class PrintButtonItem(
    private val selectedTickets: List<Ticket>,
    private val scope: CoroutineScope,
    private val printer: EscPosPrinterService,
    private val prefs: AppPreferences,
    private val printerAddress: MutableState<String?>,
    private val cutting: MutableState<Boolean>,
    private val sent: MutableState<Int>,
    private val sendingTotal: MutableState<Int>,
    private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String?>,
) {
    /**
     * The button is enabled only with an address, at least one ticket and no job running; with an
     * address set and two tickets selected, a click sets sent to 0 and sendingTotal to 2.
     */
    val content: @Composable (LazyItemScope.() -> Unit) = {
        OutlinedButton(
            onClick = {
                val addr = printerAddress.value ?: return@OutlinedButton
                // Snapshot the selection so later changes don't affect the running print job
                val toPrint = selectedTickets.toList()
                sent.value = 0
                sendingTotal.value = toPrint.size
                cutting.value = true
                scope.launch {
                    printBatch(toPrint, printer, addr, prefs, sent, messageOk, message, cutting)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = printerAddress.value != null && selectedTickets.isNotEmpty() && !cutting.value,
            shape = MaterialTheme.shapes.medium,
        ) { Text("Imprimer") }
    }
}
