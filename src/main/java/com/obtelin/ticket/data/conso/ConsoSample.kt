package com.obtelin.ticket.data.conso

import kotlinx.datetime.LocalDateTime

/**
 * Relevé de consommation : les compteurs BRUTS par interface, avec la date et
 * l'uptime du routeur au moment du relevé.
 */
data class ConsoSample(
    val at: LocalDateTime,
    val uptimeSec: Long,
    val counters: Map<String, Long>,
)
