/*
 * Suspend action that applies a boost through the NetBoost returned by nb and returns that call's
 * text.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.boost.BoostSpec
import com.obtelin.ticket.data.boost.NetBoost

/** Applique le boost. */
class BoosterCardBoost(
    private val nb: () -> NetBoost,
    private val dd: Double?, private val uu: Double?,
    private val shapingDelegate: MutableState<Double>,
) {
    suspend operator fun invoke(): String {
        // dd and uu must be non-null here or !! throws; shapingDelegate is read on each call.
        return nb().boost(
            BoostSpec(
                dd!!, uu!!,
                shapingDelegate.value,
            )
        )
    }
}
