/*
 * Prices print as whole numbers when integral, otherwise truncated to two decimals: 9.999 becomes
 * 9.99.
 */
package com.obtelin.ticket.data.print

import com.obtelin.ticket.domain.model.Ticket
import java.math.BigDecimal
import java.math.RoundingMode

internal fun ticketValidity(ticket: Ticket): String = ticket.planName

fun Double.trimPrice(): String {
    val l = toLong()
    return if (this == l.toDouble()) l.toString()
    else if (!isFinite()) ((this * 100).toLong() / 100.0).toString()
    else BigDecimal.valueOf(this).setScale(2, RoundingMode.DOWN).toDouble().toString()
}
