/*
 * Holds one voucher's record as a serializable value: its credentials, limits, price, usage
 * counters and a state string that starts as "new".
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decoding accepts input that leaves out
 * any field.
 */
@Serializable
data class RoamingVoucher(
    val id: Int = 0,
    val code: String = "",
    val password: String = "",
    val profile: String = "",
    val validitySeconds: Long = 0L,
    val dataLimitBytes: Long? = null,
    val rateLimit: String? = null,
    val sharedUsers: Int = 1,
    val price: Double = 0.0,
    val disabled: Boolean = false,
    val firstUsedAt: String? = null,
    val expiresAt: String? = null,
    val bytesUsed: Long = 0L,
    val lastRouterId: Int? = null,
    val state: String = "new"
)
