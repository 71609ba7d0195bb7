/*
 * Suspend action that removes the boost through nb's NetBoost and returns its text.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.boost.NetBoost

/** Supprime le boost. */
class BoosterCardRemoveBoost(
    private val nb: () -> NetBoost,
) {
    suspend operator fun invoke(): String = nb().removeBoost()
}
