/*
 * Builds a suspend action that blocks an address and returns a localized message.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

/**
 * Only the message trims addr; block receives it as given.
 */
internal fun blockAction(addr: String, reason: String, repo: RouterRepository): suspend () -> String = {
  sec(repo).block(addr, reason)
  "${addr.trim()} ${Strings.tr("bloqu\u00e9e", "blocked")}"
}
