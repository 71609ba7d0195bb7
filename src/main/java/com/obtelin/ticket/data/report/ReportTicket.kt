package com.obtelin.ticket.data.report

import com.obtelin.ticket.domain.model.TicketStatus

/** Stock actual para contagens por estado — snapshot, não recorte temporal. */
data class ReportTicket(
    val plan: String,
    val operator: String,
    val status: TicketStatus,
)
