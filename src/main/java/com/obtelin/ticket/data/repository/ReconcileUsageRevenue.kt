/*
 * Records the revenue of vouchers seen in use on a router: each local ticket of that router that
 * is still ACTIVE and whose username is in the given set becomes USED and gets one sale, dated now,
 * at the ticket's price. Tickets already USED, and names without a local ticket, are left alone, so
 * repeating the call records nothing twice.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.TicketStatus
import kotlinx.datetime.Clock

/** Ventes des jetons utilisés : fiche locale ACTIVE → USED, avec une vente à son prix. */
suspend fun RouterRepository.reconcileUsageRevenue(routerId: String, usernames: Set<String>) {
    if (routerId.isBlank() || usernames.isEmpty()) return
    val q = db.obteLinDatabaseQueries
    val now = Clock.System.now().toEpochMilliseconds()
    val sold = q.selectTicketsByRouter(routerId).executeAsList()
        .filter { it.username in usernames && it.status == TicketStatus.ACTIVE.name }
    if (sold.isEmpty()) return
    db.transaction {
        sold.forEach { t ->
            q.markTicketActivated(routerId, t.username)
            q.insertSale(
                id = "sale-" + t.id, ticketId = t.id, planName = t.planName,
                amount = t.price, soldAtEpochMs = now,
                operatorId = t.operatorId, routerId = routerId,
            )
        }
    }
}
