/*
 * Holds a serializable subscription snapshot whose fields all have defaults, so absent keys decode
 * to an inactive "none" plan; the conversion below keeps the status fields and drops plans and
 * config.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Estado de la suscripción; se convierte en [SubscriptionState] con [toSubscriptionState].
 */
@Serializable
data class BillingStatus(
    val plan: String = "none",
    val planName: String = "",
    val active: Boolean = false,
    val provider: String? = null,
    val expiresAtEpochMs: Long? = null,
    val maxRouters: Int = 0,
    val status: String = "none",
    val pendingPlanName: String = "",
    val lapsed: Boolean = false,
    val plans: List<CloudPlan> = emptyList(),
    val config: BillingConfig = BillingConfig(),
) {
    /**
     * Arguments are positional, so their order must match the SubscriptionState constructor
     * parameters exactly.
     */
    fun toSubscriptionState() = SubscriptionState(
        plan, planName, active, provider, expiresAtEpochMs, maxRouters, status, pendingPlanName, lapsed,
    )
}
