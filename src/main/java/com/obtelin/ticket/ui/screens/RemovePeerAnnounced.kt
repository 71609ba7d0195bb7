/*
 * Removes a peer by its id and returns a French or English "deleted" message quoting the peer's
 * name in guillemets.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.ui.i18n.Strings

/** Supprime un client WireGuard du serveur. */
internal suspend fun removePeerAnnounced(vpn: () -> VpnService, peer: VpnService.WgPeer): String {
    vpn().removePeer(peer.id)
    return "« ${peer.name} » " + Strings.tr("supprimé", "deleted")
}
