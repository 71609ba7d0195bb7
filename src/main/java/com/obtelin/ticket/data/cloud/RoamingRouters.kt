/*
 * Serializable wrapper for a list of RoamingRouter entries; a missing list decodes as empty.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingRouters(
    val routers: List<RoamingRouter> = emptyList()
)
