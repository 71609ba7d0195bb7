package com.obtelin.ticket.data.report

/**
 * Consumo de um plano no período — uma linha da seção do relatório.
 */
data class PlanConsumption(
    val profile: String,
    val price: Double,
    val sold: Int,
    val revenue: Double,
    val bytes: Long,
    val uptimeSeconds: Long,
    val unusedStock: Int,
) {
    /** Consumo médio por ticket vendido; zero quando nada foi vendido. */
    val avgBytes: Long get() = if (sold > 0) bytes / sold else 0
}
