/*
 * Serializable record of one active hotspot session; only id and user are required, the rest
 * default to empty strings or zero byte counts.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class HotspotActiveUser(
    val id: String,
    val user: String,
    val address: String = "",
    val macAddress: String = "",
    val uptime: String = "",
    val bytesIn: Long = 0L,
    val bytesOut: Long = 0L,
)
