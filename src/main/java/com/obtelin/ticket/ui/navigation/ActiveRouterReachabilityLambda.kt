/*
 * Probes the active router as a suspend function and returns only the RouterReachability half of
 * the pair that autoSelectPath gives back.
 */
package com.obtelin.ticket.ui.navigation

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterReachability
import java.util.concurrent.CancellationException

internal class ActiveRouterReachabilityLambda(
    private val repo: RouterRepository,
    private val siteId: String,
) : suspend () -> RouterReachability {

    override suspend fun invoke(): RouterReachability {
        val activeRouter = repo.activeRouter
        // Throws when no router is active or the active one is no longer siteId, so a site switch
        // aborts the probe.
        if (activeRouter == null || activeRouter.id != siteId) throw CancellationException("Site changed")
        return repo.autoSelectPath(activeRouter).first
    }
}
