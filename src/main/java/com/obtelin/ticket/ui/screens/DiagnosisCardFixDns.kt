/*
 * Suspend action that applies the DNS fix through nb's NetBoost and returns its text.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.boost.NetBoost

/** Applique le correctif DNS. */
class DiagnosisCardFixDns(
    private val nb: () -> NetBoost,
) {
    suspend operator fun invoke(): String = nb().fixDns()
}
