/*
 * Flips an L2TP user's disabled flag and returns the user's name.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.security.VpnService

// Toggles the user; a user that was active is also disconnected
internal suspend fun toggleL2tpUser(vpn: () -> VpnService, user: VpnService.L2tpUser): String{
    vpn().setL2tpUserDisabled(user.id, !user.disabled)
    // user still holds the state from before the toggle, so this kicks only when disabling.
    if (!user.disabled) vpn().kickL2tp(user.name)
    return user.name
}
