/*
 * Pairs a VpsDevice with its quota, and defaults let either key be absent.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsDeviceCreated(
    val device: VpsDevice = VpsDevice(),
    val quota: VpsDeviceQuota = VpsDeviceQuota(),
)
