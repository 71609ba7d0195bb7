/*
 * Sends a batch of tickets one at a time to the ESC/POS printer service at the given address,
 * publishing progress, a result message and a sound through shared states.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.platform.JpSound
import com.obtelin.ticket.platform.SoundFx
import com.obtelin.ticket.ui.i18n.Strings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun printBatch(
    batch: List<Ticket>,
    printer: EscPosPrinterService,
    address: String,
    prefs: AppPreferences,
    sent: MutableState<Int>,
    messageOk: MutableState<Boolean>,
    message: MutableState<String?>,
    cutting: MutableState<Boolean>
) {
    var count = 0
    try {
        // Stops at the first ticket the printer rejects.
        for (ticket in batch) {
            val ok = printer.printTicket(address, ticket, prefs.businessName)
            if (!ok) break
            count++
            sent.value = count
        }
        // Success means every ticket printed; for example, 3 of 5 printed gives count 3, messageOk
        // false and the interruption notice appended.
        messageOk.value = count == batch.size
        message.value = "${Strings.print}: $count/${batch.size}${if (messageOk.value) "" else " • Envoi interrompu. Vérifiez le papier et la connexion."}"
        SoundFx.play(if (count > 0) JpSound.Print else JpSound.Error)
        // Waits 1500 ms before the finally block clears cutting.
        delay(1500)
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine still ends as cancelled rather than being
        // reported as a print failure.
        throw cancelled
    } catch (error: Exception) {
        // Any other exception keeps the count reached so far in the message.
        messageOk.value = false
        message.value = "Envoi interrompu : $count/${batch.size}. ${error.message.orEmpty()}"
    } finally {
        // Runs after success, failure and cancellation alike, so cutting is always reset.
        cutting.value = false
    }
}
