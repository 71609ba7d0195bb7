/*
 * A no-argument action that passes the rename-target state and its router to renameRouter when
 * invoked.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.domain.model.RouterConfig

private class RenameRouterAction(
    private val r: RouterConfig,
    private val renameTarget: MutableState<RouterConfig?>,
) : () -> Unit {
    override fun invoke() {
        renameRouter(renameTarget, r)
    }
}
