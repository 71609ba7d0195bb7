/*
 * Builds a handler that stores this router as active, then opens the dashboard.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig

internal fun FleetOpenDashboardAction(repo: RouterRepository, r: RouterConfig, onOpenDashboard: () -> Unit): () -> Unit =
    { repo.setActive(r.id); onOpenDashboard() }
