/*
 * Delegates router-access recovery for a config to the repository, returning its result unchanged.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig

internal suspend fun recoverRouterAccessResult(repo: RouterRepository, config: RouterConfig) =
    repo.recoverRouterAccess(config)
