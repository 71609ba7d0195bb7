package com.obtelin.ticket.data.conso

/** Paramètres du suivi de consommation : quota (Go) et jour de début de cycle. */
data class ConsoSettings(
    val quotaGb: Double? = null,
    val cycleDay: Int = 1,
)
