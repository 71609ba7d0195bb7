package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** Per-protocol connectivity probe result. */
@Serializable
data class ProtocolStatus(
    val protocol: RouterProtocol,
    val host: String,
    val port: Int,
    val reachable: Boolean,
)
