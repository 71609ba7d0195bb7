package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.NetworkSecurityService
import com.obtelin.ticket.ui.i18n.Strings

/** Unblocks a single blocked address. */
internal fun unblockAction(ip: NetworkSecurityService.BlockedIp, repo: RouterRepository): suspend () -> String = {
  sec(repo).unblock(ip.id)
  "${ip.address} ${Strings.tr("d\u00e9bloqu\u00e9e", "unblocked")}"
}
