/*
 * A ticket sold and paid outside the router (mobile money or cash, with the payment's reference and
 * transaction id): the sale is written to this phone's sold register and its sales ledger.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.domain.model.TicketStatus
import kotlinx.datetime.Clock

/**
 * Records the sale of ticket [id] (a local record, else the active router's user listed under that
 * id) for [amount] through [operator]: the ticket is kept in the local register as sold (USED), with
 * the payment [reference] and transaction [txId] added to its comment, and one sale
 * ("sale-<ticket id>") goes into the ledger. Fails when the ticket is found nowhere.
 */
suspend fun TicketRepository.markSupabaseSold(
    id: String,
    amount: Double,
    operator: String,
    reference: String,
    txId: String,
): Result<Ticket> = runCatching {
    val ticket = listTickets().firstOrNull { it.id == id }
        ?: listTicketsLive().getOrThrow().firstOrNull { it.id == id }
        ?: error("Ticket $id introuvable.")
    val payment = listOf(reference.trim().takeIf { it.isNotEmpty() }?.let { "réf $it" }, txId.trim().takeIf { it.isNotEmpty() }?.let { "tx $it" })
    val sold = ticket.copy(
        status = TicketStatus.USED,
        price = amount,
        operatorId = operator.trim().ifBlank { null },
        comment = (listOf(ticket.comment.trim().takeIf { it.isNotEmpty() }) + payment).filterNotNull().joinToString(" · "),
    )
    db.transaction {
        persist(sold)
        db.obteLinDatabaseQueries.insertSale(
            id = "sale-" + sold.id, ticketId = sold.id, planName = sold.planName, amount = amount,
            soldAtEpochMs = Clock.System.now().toEpochMilliseconds(), operatorId = sold.operatorId, routerId = sold.routerId,
        )
    }
    syncBus.notifyChanged()
    sold
}
