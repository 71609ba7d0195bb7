/*
 * Compares invoices by their creation timestamp in epoch milliseconds.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.cloud.Invoice

import kotlin.comparisons.compareValues

/** Tri des factures par date de création décroissante. */
class InvoiceCreatedComparator : Comparator<Invoice> {
    override fun compare(a: Invoice, b: Invoice): Int {
        // With a at 1000 and b at 2000, the result is positive, so b sorts first.
        return compareValues(b.createdAtEpochMs, a.createdAtEpochMs)
    }
}
