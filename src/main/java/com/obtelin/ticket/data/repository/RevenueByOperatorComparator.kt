/*
 * Orders trend points by value, largest first, by swapping the arguments to compareValues.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.TrendPoint

internal class RevenueByOperatorComparator : Comparator<TrendPoint> {
    override fun compare(a: TrendPoint, b: TrendPoint): Int {
        return compareValues(b.value, a.value)
    }
}
