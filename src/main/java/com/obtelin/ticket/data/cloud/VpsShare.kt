/*
 * Serializable record of a VPS share; the defaults let JSON that lacks any key still decode.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsShare(
    val clientId: Int = 0,
    val name: String = "",
    val email: String = "",
    val role: String = "operator",
    val expiresAt: String? = null
)
