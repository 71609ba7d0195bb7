/*
 * Serializable token and client pair; missing fields decode to an empty token and a default
 * VpsClient().
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsAuthResponse(
    val token: String = "",
    val client: VpsClient = VpsClient(),
)
