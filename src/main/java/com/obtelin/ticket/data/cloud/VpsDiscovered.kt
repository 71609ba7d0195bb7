/*
 * Serializable discovered-device list; a missing devices field decodes as an empty list.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

@Serializable
data class VpsDiscovered(val devices: List<VpsDiscoveredDevice> = emptyList())
