/*
 * Sorts trend points from highest to lowest value, and equal values compare as zero.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.TrendPoint

internal class RevenueByPlanComparator : Comparator<TrendPoint> {
    override fun compare(a: TrendPoint, b: TrendPoint): Int {
        return compareValues(b.value, a.value)
    }
}
