/*
 * Releases the router reservation for count tickets by passing config to the router repository
 * held by the ticket repository.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig

/**
 * Libère les réservations du routeur via [RouterRepository.releaseTickets].
 */
internal class GenerateTicketsReleaseBlock(
    private val ticketRepository: TicketRepository,
    private val config: RouterConfig,
    private val count: Int,
) {
    suspend operator fun invoke() {
        ticketRepository.routerRepository.releaseTickets(config, count)
    }
}
