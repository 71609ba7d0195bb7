package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability

/** Detailed probe of one router, 8 s budget. */
internal suspend fun probeRouterReachability(repo: RouterRepository, r: RouterConfig): RouterReachability =
    repo.probeRouterDetailed(r, budgetMs = 8_000)
