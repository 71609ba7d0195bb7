/*
 * Callback that asks the repository in the background to invalidate one ticket; on success it
 * bumps a revision counter that observers can reload on, and on failure it shows the error's
 * message.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.Ticket

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RefreshTicketAction(
    private val scope: CoroutineScope,
    private val ticketRepo: TicketRepository,
    private val ticket: Ticket,
    private val refreshRevision: MutableState<Int>,
    private val message: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            ticketRepo.invalidateLive(ticket)
                .onSuccess { refreshRevision.value += 1 }
                .onFailure { message.value = it.message }
        }
    }
}
