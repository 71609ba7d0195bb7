package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Estado de cobrança. */
@Serializable
data class PaymentStatus(
    val status: String = "pending",
    val active: Boolean = false,
    val planName: String = "",
    val expiresAtEpochMs: Long? = null,
)
