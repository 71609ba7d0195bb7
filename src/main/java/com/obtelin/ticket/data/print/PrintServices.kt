/*
 * Prices print as whole numbers when integral, otherwise truncated to two decimals: 9.999 becomes
 * 9.99.
 */
package com.obtelin.ticket.data.print

import com.obtelin.ticket.domain.model.Ticket

internal fun ticketValidity(ticket: Ticket): String = ticket.planName

fun Double.trimPrice(): String {
    val l = toLong()
    return if (this == l.toDouble()) l.toString() else ((this * 100).toLong() / 100.0).toString()
}
