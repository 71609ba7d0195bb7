/*
 * Serializable bridge-token reply; every field has a default, so absent keys decode as empty text
 * or zero.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsBridgeTokenResponse(
    val bridgeToken: String = "",
    val expiresInSeconds: Int = 0,
    val apiUrl: String = "",
    val edgeUrl: String = ""
)
