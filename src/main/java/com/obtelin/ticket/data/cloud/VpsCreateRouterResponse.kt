/*
 * Serializable response whose fields all have defaults, so absent keys still decode.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsCreateRouterResponse(
    val router: VpsRouter = VpsRouter(),
    val enrollCommand: String = "",
    val expiresInMinutes: Int = 0,
)
