/*
 * Rename handler that passes this card's router and the shared routerToRename state to
 * setRouterToRename.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.domain.model.RouterConfig

internal class RouterRenameAction(
    private val router: RouterConfig,
    private val routerToRename: MutableState<RouterConfig?>,
) : () -> Unit {
    override fun invoke() {
        ::setRouterToRename.invoke(routerToRename, router)
    }
}
