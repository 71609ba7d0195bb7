/*
 * Read-only data holder grouping the WireGuard keys, the endpoint host and port, and two CIDR
 * strings.
 */
package com.obtelin.ticket.data.routeros

data class WireGuardProvision(
    val privateKey: String,
    val serverPubKey: String,
    val endpointHost: String,
    val endpointPort: Int,
    val tunnelCidr: String,
    val hubCidr: String,
)
