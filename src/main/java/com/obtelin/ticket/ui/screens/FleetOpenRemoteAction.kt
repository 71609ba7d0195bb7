/*
 * Builds a handler that stores this router as active, then opens remote access.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig

internal fun FleetOpenRemoteAction(repo: RouterRepository, r: RouterConfig, onOpenRemote: () -> Unit): () -> Unit =
    { repo.setActive(r.id); onOpenRemote() }
