/*
 * Removes from the active router the remote-access objects the app installed (its VPN client
 * interfaces and its WireGuard interface), through removeLocalRemoteConfig.
 */
package com.obtelin.ticket.data.repository

/** Returns the number of router rows removed. */
suspend fun RouterRepository.removeRemoteConfig(): Result<Int> = runCatching {
    ensureConnected()
    removeLocalRemoteConfig(
        client,
        listOf("/interface/sstp-client", "/interface/ovpn-client", "/interface/wireguard/peers"),
        validateSite = {},
    )
}
