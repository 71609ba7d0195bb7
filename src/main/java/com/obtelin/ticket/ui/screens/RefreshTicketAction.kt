/*
 * Callback behind a ticket card's refresh button: it bumps the list's refresh revision, so the
 * list reads the router again and the card shows the ticket's current state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.Ticket
import kotlinx.coroutines.CoroutineScope

internal class RefreshTicketAction(
    private val scope: CoroutineScope,
    private val repository: TicketRepository,
    private val ticket: Ticket,
    private val refreshRevision: MutableState<Int>,
    private val message: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Clears the last message, then asks the list to reload.
        message.value = null
        refreshRevision.value++
    }
}
