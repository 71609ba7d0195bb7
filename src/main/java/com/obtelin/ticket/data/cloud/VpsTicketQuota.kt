/*
 * Holds one month's ticket quota as a serializable value, and every field has a default, so
 * missing keys still decode.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * By default the quota is unlimited, with limit -1 and both remaining counts null.
 */
@Serializable
data class VpsTicketQuota(
    val month: String = "",
    val used: Int = 0,
    val limit: Int = -1,
    val unlimited: Boolean = true,
    val remaining: Int? = null,
    val resetsAt: String = "",
    val granted: Int = 0,
    val credits: Int = 0,
    val monthRemaining: Int? = null,
)
