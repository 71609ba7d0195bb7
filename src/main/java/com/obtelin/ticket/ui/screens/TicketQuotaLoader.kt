/*
 * Loads the router's ticket quota into a Compose state, storing null when the repository call
 * fails.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.VpsTicketQuota
import com.obtelin.ticket.data.repository.RouterRepository

internal suspend fun loadTicketQuota(
    routerRepo: RouterRepository,
    quota: MutableState<VpsTicketQuota?>,
) {
    quota.value = routerRepo.ticketQuota().getOrNull()
}
