/*
 * Runs the fix for each listed check in list order on one NetBoost and joins the result texts.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.boost.NetBoost
import com.obtelin.ticket.data.boost.NetCheck

/** Applique les réglages proposés. */
class DiagnosisCardFixes(
    private val nb: () -> NetBoost,
    private val fixable: List<NetCheck>,
) {
    suspend operator fun invoke(): String {
        // nb is called once, so every fix in the loop uses the same instance.
        val boost = nb()
        return fixable.map {
            // Any fix value other than mss or dns turns DoH on, e.g. [mss, x] gives "<mss text> ·
            // <DoH text>".
            when (it.fix) {
                "mss" -> boost.fixMss()
                "dns" -> boost.fixDns()
                else -> boost.setDoh(true)
            }
        }.joinToString(" · ")
    }
}
