/*
 * Pairs a transfer id with its error text; both keys optional.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsTransferFailure(
    val id: Int = 0,
    val error: String = "",
)
