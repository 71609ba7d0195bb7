/*
 * Place of a ticket within a creation batch; a ticket made on its own is STANDALONE.
 */
package com.obtelin.ticket.domain.model

enum class TicketBatchRole {
    /** Ticket créé seul, hors lot. */
    STANDALONE,
}
