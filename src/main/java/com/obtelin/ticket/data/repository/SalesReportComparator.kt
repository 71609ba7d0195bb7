/*
 * Passes b before a to compareValues, so sorting places the highest revenue first, and ties give
 * zero.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.SalesReportRow

/** Tri par chiffre d'affaires décroissant. */
internal class SalesReportComparator : Comparator<SalesReportRow> {
    override fun compare(a: SalesReportRow, b: SalesReportRow): Int {
        return compareValues(b.revenue, a.revenue)
    }
}
