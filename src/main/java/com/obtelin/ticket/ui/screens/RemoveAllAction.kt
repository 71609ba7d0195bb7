/*
 * Builds a suspend action that removes all rules and reports how many.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

/**
 * For example, a count of 3 gives "3" followed by the translated text.
 */
internal fun removeAllAction(repo: RouterRepository): suspend () -> String = {
  val n = sec(repo).removeAll()
  "$n ${Strings.tr("r\u00e8gle(s) retir\u00e9e(s)", "rule(s) removed")}"
}
