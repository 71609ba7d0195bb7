package com.obtelin.ticket.data.report

/**
 * Uma linha de venda já resolvida (tíquete + plano + operador) — a forma que o agregador
 * consome.
 */
data class ReportSale(
    val ticketId: String,
    val plan: String,
    val operator: String,
    val amount: Double,
    val at: Long,
)
