/*
 * Runs WireGuard server setup on the given service and returns its string result, rethrowing any
 * failure.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.security.VpnService

/** Prépare le serveur WireGuard. */
internal suspend fun setupWireGuardVpn(vpn: () -> VpnService): String {
    return vpn().setupWireGuard().getOrThrow()
}
