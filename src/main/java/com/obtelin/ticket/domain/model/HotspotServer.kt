/*
 * Serializable record of one hotspot server; only name is required, other strings default to empty
 * and both flags to false.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class HotspotServer(
    val name: String,
    val iface: String = "",
    val profile: String = "",
    val disabled: Boolean = false,
    val dnsName: String = "",
    val invalid: Boolean = false,
    val portalName: String = "",
)
