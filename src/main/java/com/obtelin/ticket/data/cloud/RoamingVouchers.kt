/*
 * Serializable wrapper for a list of RoamingVoucher entries; a missing list decodes as empty.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class RoamingVouchers(
    val vouchers: List<RoamingVoucher> = emptyList()
)
