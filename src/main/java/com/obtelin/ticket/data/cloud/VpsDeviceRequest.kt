/*
 * Describes a device by name, ip, port and scheme, all required since none has a default.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsDeviceRequest(
    val name: String,
    val ip: String,
    val port: Int,
    val scheme: String,
)
