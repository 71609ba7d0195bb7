/*
 * Serializable result splitting transfers into accepted and failed lists, each empty when the
 * field is missing.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsAcceptAll(
    val accepted: List<VpsTransfer> = emptyList(),
    val failed: List<VpsTransferFailure> = emptyList(),
)
