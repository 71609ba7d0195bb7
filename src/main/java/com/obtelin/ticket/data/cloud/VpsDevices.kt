/*
 * Serializable device list with its quota; both have defaults, so missing fields still decode.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsDevices(val devices: List<VpsDevice> = emptyList(), val quota: VpsDeviceQuota = VpsDeviceQuota())
