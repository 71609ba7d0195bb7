/*
 * Shares a router config with an email under a role, forwarding the nullable day count to the
 * repository.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig

internal suspend fun shareRouterAction(
    repo: RouterRepository,
    config: RouterConfig,
    email: String,
    role: String,
    days: Int?
) = repo.shareRouter(config, email, role, days)
