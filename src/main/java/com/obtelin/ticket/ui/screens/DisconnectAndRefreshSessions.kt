/*
 * Reloads the session list only after a successful disconnect.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.HotspotActiveUser

/** Disconnects a hotspot user and refreshes active sessions in state. */
internal suspend fun disconnectAndRefreshSessions(
    repo: RouterRepository,
    s: HotspotActiveUser,
    activeSessions: MutableState<List<HotspotActiveUser>>
) {
    // A failure in either call leaves activeSessions unchanged and reports no error.
    repo.disconnectActiveUser(s.id)
        .onSuccess { repo.activeUsers().onSuccess { activeSessions.value = it } }
}
