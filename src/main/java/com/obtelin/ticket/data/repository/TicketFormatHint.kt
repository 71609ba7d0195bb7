/*
 * Describes a ticket code format, made of a length, a prefix and a character mode, together with a
 * sampleSize count.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.TicketCharMode

data class TicketFormatHint(
    val length: Int,
    val prefix: String,
    val charMode: TicketCharMode,
    val sampleSize: Int,
)
