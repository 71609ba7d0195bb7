/*
 * Converts each validity unit to minutes and gives its localized label.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.ui.i18n.Strings

/** Unité de validité, exprimée en minutes. */
internal enum class ValidityUnit(val minutes: Long) {
    MINUTES(1L),
    HOURS(60L),
    DAYS(1440L),
    WEEKS(10080L),
    /**
     * A month counts as 30 days and a week as 7, so 2 MONTHS gives 86400 minutes.
     */
    MONTHS(43200L);

    fun label(): String = when (this) {
        MINUTES -> Strings.unitMinutes
        HOURS -> Strings.unitHours
        DAYS -> Strings.unitDays
        WEEKS -> Strings.unitWeeks
        MONTHS -> Strings.unitMonths
    }
}
