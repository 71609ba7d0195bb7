/*
 * Holds a report's inclusive date range, builds preset ranges ending today, and converts it to
 * epoch milliseconds.
 */
package com.obtelin.ticket.data.report

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/** Inclusive local-date window with conversion to epoch milliseconds. */
data class ReportWindow(val from: LocalDate, val through: LocalDate) {
    init {
        // daysUntil counts gaps, so 0 means one day and 365, the largest accepted, means 366 days.
        require(from <= through && from.daysUntil(through) < 366) { "Choisissez une période de 1 à 366 jours." }
    }

    fun start(zone: TimeZone): Long = from.atStartOfDayIn(zone).toEpochMilliseconds()

    /**
     * Start of the day after through, so the whole last day is included.
     */
    fun endExclusive(zone: TimeZone): Long = (through + DatePeriod(days = 1)).atStartOfDayIn(zone).toEpochMilliseconds()

    companion object {
        fun preset(value: ReportPreset, today: LocalDate): ReportWindow = ReportWindow(
            from = when (value) {
                // Today counts as a day, so going back 6 days yields 7.
                ReportPreset.LAST_7 -> today - DatePeriod(days = 6)
                ReportPreset.LAST_30 -> today - DatePeriod(days = 29)
                ReportPreset.MONTH -> LocalDate(today.year, today.monthNumber, 1)
                ReportPreset.CUSTOM -> today
            }, through = today,
        )
    }
}
