/*
 * Serializable record of a roaming plan's validity, data and rate limits, shared-user count and
 * price.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Only name and validitySeconds are required when decoding.
 */
@Serializable
data class RoamingProfile(
    val name: String,
    val validitySeconds: Long,
    val dataLimitBytes: Long? = null,
    val rateLimit: String? = null,
    val sharedUsers: Int = 1,
    val price: Double = 0.0,
)
