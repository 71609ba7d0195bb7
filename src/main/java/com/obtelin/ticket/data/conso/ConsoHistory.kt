package com.obtelin.ticket.data.conso

import kotlinx.datetime.LocalDate

/** L'historique de consommation. */
data class ConsoHistory(
    /** Octets par jour, ventilés par clé. */
    val days: Map<LocalDate, Map<String, Long>> = emptyMap(),
    /** Dernier échantillon connu, s'il y en a un. */
    val last: ConsoSample? = null,
)
