/*
 * Callback that prints one ticket to the chosen printer in the background, then plays a print or
 * error sound and writes a success or failure message into shared state the screen can observe.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.JpSound
import com.obtelin.ticket.platform.SoundFx
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintTicketAction(
    private val scope: CoroutineScope,
    private val printerAddress: MutableState<String?>,
    private val printer: EscPosPrinterService,
    private val ticket: Ticket,
    private val prefs: AppPreferences,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Nothing to print to until a printer has been chosen
        val addr = printerAddress.value ?: return
        // The address is read before launching, so changing the printer while a print runs does
        // not redirect it.
        scope.launch {
            // The business name is read when the print runs.
            val ok = printer.printTicket(addr, ticket, prefs.businessName)
            SoundFx.play(if (ok) JpSound.Print else JpSound.Error)
            message.value = if (ok) Strings.printOk else Strings.printFailed
        }
    }
}
