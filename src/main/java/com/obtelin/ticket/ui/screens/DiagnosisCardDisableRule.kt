/*
 * Suspend action that disables the one blocking rule given at construction, through the NetBoost
 * returned by nb, and returns that call's text.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.boost.BlockingRule
import com.obtelin.ticket.data.boost.NetBoost

/** Désactive une règle de blocage précise. */
class DiagnosisCardDisableRule(
    private val nb: () -> NetBoost,
    private val rule: BlockingRule,
) {
    suspend operator fun invoke(): String = nb().disableRule(rule)
}
