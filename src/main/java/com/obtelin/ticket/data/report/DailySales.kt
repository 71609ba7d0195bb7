package com.obtelin.ticket.data.report

import kotlinx.datetime.LocalDate

/** Ventes d'un jour calendaire. */
data class DailySales(val day: LocalDate, val amount: Double)
