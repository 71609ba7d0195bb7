/*
 * Open handler for a router card. When unlocked it marks the router active and opens the
 * dashboard; when locked it only calls onUpgrade.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig

internal class RouterOpenAction(
    private val locked: Boolean,
    private val onUpgrade: () -> Unit,
    private val repo: RouterRepository,
    private val router: RouterConfig,
    private val onOpenDashboard: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        ((true to onOpenDashboard).takeIf { !locked } ?: (false to onUpgrade)).let { (beforeOpen, navigate) ->
            if (beforeOpen) repo.setActive(router.id)
            // navigate is onOpenDashboard or onUpgrade, as chosen by the pair above.
            navigate()
        }
    }
}
