/*
 * Serializable request body carrying a router name, rosVersion and optional externalKey.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsCreateRouterRequest(
    val name: String,
    val rosVersion: String,
    val externalKey: String? = null,
)
