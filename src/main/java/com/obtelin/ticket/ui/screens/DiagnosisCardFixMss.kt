/*
 * Suspend action that applies MSS clamping through nb's NetBoost and returns its text.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.boost.NetBoost

/** Applique MSS Clamping. */
class DiagnosisCardFixMss(
    private val nb: () -> NetBoost,
) {
    suspend operator fun invoke(): String = nb().fixMss()
}
