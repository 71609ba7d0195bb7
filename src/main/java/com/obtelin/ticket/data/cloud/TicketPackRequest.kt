/*
 * Serializable request body carrying a ticket pack id, currency and optional gateway.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class TicketPackRequest(
    val packId: Int,
    val currency: String,
    val gateway: String = ""
)
