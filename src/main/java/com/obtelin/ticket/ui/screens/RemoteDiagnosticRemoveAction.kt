/*
 * Wraps the removal step in a suspend function that hands its repository and three state holders
 * straight to removeRemoteCleanly, so callers must run it in a coroutine.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.PingStats
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis

internal suspend fun removeRemoteAction(
    repository: RouterRepository,
    removeMessage: MutableState<String?>,
    remoteDiag: MutableState<RemoteAccessDiagnosis?>,
    remotePing: MutableState<PingStats?>,
) {
    removeRemoteCleanly(repository, removeMessage, remoteDiag, remotePing)
}
