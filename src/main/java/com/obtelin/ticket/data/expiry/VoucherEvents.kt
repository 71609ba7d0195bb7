/*
 * Holds voucher names for each detected event; isEmpty is true only when all three lists are
 * empty.
 */
package com.obtelin.ticket.data.expiry

/** Voucher names grouped by the detected event: used, expired and removed. */
data class VoucherEvents(val used: List<String>, val expired: List<String>, val removed: List<String>) {
    val isEmpty get() = used.isEmpty() && expired.isEmpty() && removed.isEmpty()
}
