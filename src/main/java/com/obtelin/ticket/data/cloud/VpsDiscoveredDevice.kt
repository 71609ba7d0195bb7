/*
 * Serializable device record whose fields all default to empty, so missing keys still decode.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsDiscoveredDevice(
    val ip: String = "",
    val name: String = "",
    val mac: String = "",
    val platform: String = "",
)
