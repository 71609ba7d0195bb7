/*
 * Delete handler that passes this card's router and the shared routerToDelete state to
 * setRouterToDelete.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.domain.model.RouterConfig

internal class RouterDeleteAction(
    private val router: RouterConfig,
    private val routerToDelete: MutableState<RouterConfig?>,
) : () -> Unit {
    override fun invoke() = setRouterToDelete(routerToDelete, router)
}
