/*
 * Refreshes a screen's client lists from the router repository into Compose state holders: tabs 0
 * and 2 load session history and active users, and any other tab loads hotspot accounts.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.db.SessionObservation
import com.obtelin.ticket.domain.model.HotspotActiveUser
import com.obtelin.ticket.domain.model.HotspotUserInfo

/**
 * Must be called from a coroutine.
 */
internal suspend fun loadConnections(
    selectedTab: Int,
    repo: RouterRepository,
    historyState: (List<SessionObservation>) -> Unit,
    activeState: (List<HotspotActiveUser>) -> Unit,
    errorState: (String?) -> Unit,
    accountsState: (List<HotspotUserInfo>) -> Unit,
) {
    // Example: selectedTab 1 takes the accounts branch.
    if (selectedTab == 0 || selectedTab == 2) {
        // History is read again after the active users have been loaded
        historyState(repo.observedSessions())
        val activeResult = repo.activeUsers()
        activeResult.onSuccess { activeState(it) }
        // On failure the previous list stays and only the error message is set; a success does not
        // clear an earlier error.
        activeResult.exceptionOrNull()?.let { errorState(it.message) }
        historyState(repo.observedSessions())
    } else {
        val accountsResult = repo.hotspotUsers()
        accountsResult.onSuccess { accountsState(it) }
        accountsResult.exceptionOrNull()?.let { errorState(it.message) }
    }
}
