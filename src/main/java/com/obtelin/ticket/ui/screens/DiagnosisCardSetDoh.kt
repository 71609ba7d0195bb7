/*
 * Suspend action that turns DNS-over-HTTPS on through nb's NetBoost and returns its text.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.boost.NetBoost

/** Active DNS-over-HTTPS. */
class DiagnosisCardSetDoh(
    private val nb: () -> NetBoost,
) {
    suspend operator fun invoke(): String = nb().setDoh(true)
}
