/*
 * Holds one hotspot user's record as a serializable value; only id and name must be given.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing from decoded input and then take their defaults.
 */
@Serializable
data class HotspotUserInfo(
    val id: String,
    val name: String,
    val profile: String = "",
    val disabled: Boolean = false,
    val comment: String = "",
    val uptime: String = "",
    val bytesIn: Long = 0,
    val bytesOut: Long = 0
)
