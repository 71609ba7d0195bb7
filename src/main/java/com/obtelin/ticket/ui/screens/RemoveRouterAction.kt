/*
 * A no-argument action that stores its router in removeTarget, replacing any router held there
 * before.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.domain.model.RouterConfig

private class RemoveRouterAction(
    private val r: RouterConfig,
    private val removeTarget: MutableState<RouterConfig?>,
) : () -> Unit {
    override fun invoke() {
        removeTarget.value = r
    }
}
