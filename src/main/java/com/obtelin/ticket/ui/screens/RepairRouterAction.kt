/*
 * Binds a router, its repository and a callback into a no-argument action that forwards them to
 * repairRouter.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig

private class RepairRouterAction(
    private val r: RouterConfig,
    private val repo: RouterRepository,
    private val onRepair: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        repairRouter(repo, onRepair, r)
    }
}
