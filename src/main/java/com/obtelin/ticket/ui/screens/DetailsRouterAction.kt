/*
 * Binds a router, its repository and a callback into a no-argument action that forwards them to
 * detailsRouter.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig

private class DetailsRouterAction(
    private val r: RouterConfig,
    private val repo: RouterRepository,
    private val onDetails: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        detailsRouter(repo, onDetails, r)
    }
}
