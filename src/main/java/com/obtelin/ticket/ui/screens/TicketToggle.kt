/*
 * Wraps one ticket as a (Boolean) -> Unit callback that forwards to toggle.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.domain.model.Ticket

internal class TicketToggle(
    private val ticket: Ticket,
    private val cutting: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val messageOk: MutableState<Boolean>,
    private val message: MutableState<String?>,
) : (Boolean) -> Unit {
    /**
     * The Boolean argument is ignored; toggle works only from the ticket id and the shared states.
     */
    override fun invoke(it: Boolean) {
        toggle(
            cutting,
            selected,
            messageOk,
            message,
            ticket.id,
        )
    }
}
