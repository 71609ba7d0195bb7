/*
 * Serializable payload with an email and a role; only expiresInDays may be omitted, and it then
 * defaults to null.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsShareRequest(
    val email: String,
    val role: String,
    val expiresInDays: Int? = null
)
