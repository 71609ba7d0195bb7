/*
 * Serializable record whose fields all have defaults, so an empty object decodes to ports 0, proto
 * tcp and active true.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsRedirection(
    val service: String = "",
    val publicPort: Int = 0,
    val internalPort: Int = 0,
    val proto: String = "tcp",
    val active: Boolean = true
)
