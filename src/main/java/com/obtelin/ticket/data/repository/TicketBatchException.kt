/*
 * Reports a ticket batch that stopped partway and keeps the tickets already saved. For 3 of 10,
 * the message reads 3/10 and ends with the cause's message, or with nothing when that message is
 * null.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.Ticket

class TicketBatchException(
    val created: List<Ticket>,
    requested: Int,
    cause: Throwable,
) : Exception(
    "Lot interrompu : ${created.size}/$requested tickets enregistrés. " +
        "Consultez la liste avant de relancer. ${cause.message.orEmpty()}",
    cause,
)
