package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Estado de assinatura (tolerante a campos ausentes). */
@Serializable
data class SubscriptionState(
    val plan: String = "none",
    val planName: String = "",
    val active: Boolean = false,
    val provider: String? = null,
    val expiresAtEpochMs: Long? = null,
    val maxRouters: Int = 0,
    val status: String = "none",
    val pendingPlanName: String = "",
    val lapsed: Boolean = false,
)
