/*
 * Carries the decoded reply to an authentication request.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent JSON keys still decode; ok falls back to true.
 */
@Serializable
data class AuthResponse(
    val token: String = "",
    val user: CloudUser? = null,
    val subscription: SubscriptionState? = null,
    val needsVerification: Boolean = false,
    val email: String = "",
    val ok: Boolean = true
)
