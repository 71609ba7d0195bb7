/*
 * Deletes an L2TP user and returns a localized message naming it.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.ui.i18n.Strings

// Disconnects the user's session, then removes the user
internal suspend fun deleteL2tpUserAndReport(vpn: () -> VpnService, user: VpnService.L2tpUser): String {
    vpn().kickL2tp(user.name)
    vpn().removeL2tpUser(user.id)
    return "« ${user.name} » ${Strings.tr("supprimé", "deleted")}"
}
