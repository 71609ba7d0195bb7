/*
 * Writes a window of tickets to the router's hotspot user table in one batch, then decides for
 * each ticket whether the write took hold. Tickets whose batch result is not Ok are checked again
 * on the router with confirmHotspotTicket. Confirmed tickets are persisted, each in its own
 * transaction, and appended to the caller's created list. The first unconfirmed ticket becomes the
 * returned error, and later failures are dropped.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.routeros.BatchWriteResult
import com.obtelin.ticket.data.routeros.SmartMikrotikClient
import com.obtelin.ticket.data.routeros.hotspotTicketFields
import com.obtelin.ticket.domain.model.Ticket

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

/**
 * Écrit les tickets de [window] en un lot (60 s max ; au-delà, chaque résultat
 * est [BatchWriteResult.Unknown]). Pour chaque ticket dont le résultat n'est pas
 * [BatchWriteResult.Ok], on vérifie son état réel sur le routeur. Les tickets
 * confirmés sont persistés et ajoutés à [created] ; renvoie l'erreur du premier
 * ticket non confirmé, ou null.
 */
internal class GenerateTicketsFailureBlock(
    private val window: List<Ticket>,
    private val profile: String,
    private val routerComment: String,
    private val limitUptime: String,
    private val dataLimit: Long?,
    private val hotspotServer: String,
    private val generationClient: SmartMikrotikClient,
    private val ticketRepository: TicketRepository,
    private val created: MutableList<Ticket>,
) {
    suspend operator fun invoke(): Throwable? {
        // There is one row per ticket, in window order, so each result can be matched to its
        // ticket by index.
        val rows = window.map { hotspotTicketFields(it, profile, routerComment, limitUptime, dataLimit, hotspotServer) }
        val results = try {
            withTimeout(60000) {
                generationClient.addRowsBatch("/ip/hotspot/user", rows).getOrThrow()
            }
        } catch (timeout: TimeoutCancellationException) {
            // On timeout every outcome is unknown, so each ticket goes through confirmation rather
            // than being counted as failed.
            window.map { BatchWriteResult.Unknown }
        }
        var failure: Throwable? = null
        window.forEachIndexed { index, ticket ->
            val result = results.getOrNull(index) ?: BatchWriteResult.Unknown
            val isCommitted = when (result) {
                is BatchWriteResult.Ok -> true
                else -> confirmHotspotTicket(
                    generationClient,
                    ticket,
                    profile,
                    routerComment,
                    limitUptime,
                    dataLimit,
                    hotspotServer,
                )
            }
            if (isCommitted) {
                ticketRepository.db.transaction {
                    ticketRepository.persist(ticket)
                }
                created += ticket
            } else if (failure == null) {
                val cause = (result as? BatchWriteResult.Failed)?.let { IllegalStateException(it.message) }
                    ?: IllegalStateException("Réponse du routeur perdue")
                failure = TicketWriteUnconfirmedException(ticket.username, cause)
            }
        }
        return failure
    }
}
