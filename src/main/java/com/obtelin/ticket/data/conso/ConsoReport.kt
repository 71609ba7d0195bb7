package com.obtelin.ticket.data.conso

import kotlinx.datetime.LocalDate

/**
 * Le rapport de consommation, en octets.
 */
data class ConsoReport(
    // — Aujourd'hui et hier —
    val today: Long,
    val yesterday: Long,
    // — Cycle en cours —
    val cycleStart: LocalDate,
    val cycleEnd: LocalDate,
    /** Somme du cycle courant. */
    val cycleTotal: Long,
    /** Somme du cycle précédent. */
    val previousCycleTotal: Long,
    val daysElapsed: Int,
    val daysInCycle: Int,
    val averagePerDay: Long,
    /** Projection de fin de cycle. */
    val projection: Long,
    /** Quota et fraction atteinte ; null sans quota. */
    val quotaBytes: Long?,
    val quotaFraction: Float?,
    // — Vues —
    /** Octets par jour. */
    val daily: List<Pair<LocalDate, Long>>,
    /** Ventilation par interface. */
    val interfaces: List<Pair<String, Long>>,
    /** Ventilation par service. */
    val plans: List<Triple<String, Long, Long>>,
    /** Totaux mensuels. */
    val months: List<Pair<LocalDate, Long>>,
    val wan: List<String>,
)
