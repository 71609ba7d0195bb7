/*
 * Flips a peer's disabled flag on the server and returns the peer name for the caller's message.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.security.VpnService

/** Active / désactive un client WireGuard. */
internal suspend fun togglePeerDisabled(vpn: () -> VpnService, peer: VpnService.WgPeer): String {
    // The value sent is the opposite of the snapshot's flag, e.g. disabled true sends false.
    vpn().setPeerDisabled(peer.id, !peer.disabled)
    return peer.name
}
