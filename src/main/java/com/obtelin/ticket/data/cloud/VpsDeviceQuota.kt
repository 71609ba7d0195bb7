/*
 * Holds the used and max counts, which default to zero when missing from input.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsDeviceQuota(
    val used: Int = 0,
    val max: Int = 0,
)
