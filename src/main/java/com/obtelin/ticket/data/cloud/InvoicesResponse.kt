/*
 * Wraps a list of invoices for serialization; a missing list decodes as empty.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class InvoicesResponse(
    val invoices: List<Invoice> = emptyList(),
)
