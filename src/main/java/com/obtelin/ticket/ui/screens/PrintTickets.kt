/*
 * Sends tickets to one printer address in list order, then gives sound and text feedback.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.JpSound
import com.obtelin.ticket.platform.SoundFx
import com.obtelin.ticket.ui.i18n.Strings

// Prints every ticket and reports how many of them succeeded.
internal suspend fun printTickets(tickets: List<Ticket>, printer: EscPosPrinterService, address: String, prefs: AppPreferences, message: MutableState<String?>) {
    var printed = 0
    for (ticket: Ticket in tickets) {
        // Only a true result counts, and the business name is read again for each ticket.
        if (printer.printTicket(address, ticket, prefs.businessName)) printed++
    }
    // An empty list plays the error sound, since printed stays 0.
    SoundFx.play(if (printed > 0) JpSound.Print else JpSound.Error)
    // For example, 3 of 5 printed gives the print label followed by ": 3/5".
    message.value = Strings.print + ": " + printed + "/" + tickets.size
}
