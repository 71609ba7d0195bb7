package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Transfer ownership of VPS.
 */
@Serializable
data class VpsTransferOffer(
    val transfers: List<VpsTransfer> = emptyList(),
    val recipientKnown: Boolean = false,
    val expiresInDays: Int = 7,
)
