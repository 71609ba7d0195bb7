/*
 * Creates an L2TP user, passes its access details to onAccess, clears both form fields and returns
 * a localized confirmation.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.ui.i18n.Strings

internal suspend fun addL2tpUserAndReset(vpn: () -> VpnService, n: String, pw: String, onAccess: (VpnAccess) -> Unit, l2: VpnService.L2tpServer, l2Name: androidx.compose.runtime.MutableState<String>, l2Pass: androidx.compose.runtime.MutableState<String>): String{
    // A failure throws here, before onAccess or the reset, so the typed name and password stay in
    // the form.
    val u = vpn().addL2tpUser(n, pw).getOrThrow()
    onAccess(VpnAccess.L2tp(u.first, u.second, l2.endpoint, l2.secret))
    l2Name.value = ""; l2Pass.value = ""
    return "« ${u.first} » ${Strings.tr("créé", "created")}"
}
