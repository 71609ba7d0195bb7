/*
 * Serializable payload pairing router IDs with a recipient email; the note defaults to empty.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsTransferRequest(
    val routerIds: List<Int>,
    val email: String,
    val note: String = "",
)
