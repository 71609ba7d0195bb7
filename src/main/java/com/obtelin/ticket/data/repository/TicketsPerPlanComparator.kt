/*
 * Sorts by descending value: b is compared to a, so larger values come first.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.TrendPoint

internal class TicketsPerPlanComparator : Comparator<TrendPoint> {
    override fun compare(a: TrendPoint, b: TrendPoint): Int {
        return compareValues(b.value, a.value)
    }
}
