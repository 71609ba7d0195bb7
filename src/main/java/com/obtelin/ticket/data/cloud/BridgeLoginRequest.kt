/*
 * Serializable request body that carries a single bridge token string.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class BridgeLoginRequest(
    val bridgeToken: String,
)
