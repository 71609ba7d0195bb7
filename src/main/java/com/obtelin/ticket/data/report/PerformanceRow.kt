package com.obtelin.ticket.data.report

/** Linha de agregado por plano ou operador. */
data class PerformanceRow(
    val label: String,
    val tickets: Int,
    val amount: Double,
)
