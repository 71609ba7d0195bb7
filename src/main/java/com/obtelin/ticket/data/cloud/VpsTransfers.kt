package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Transferts entrants et sortants d'un VPS. */
@Serializable
data class VpsTransfers(
    val incoming: List<VpsTransfer> = emptyList(),
    val outgoing: List<VpsTransfer> = emptyList(),
)
