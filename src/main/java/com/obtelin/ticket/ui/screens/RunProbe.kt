/*
 * Wraps probeAndApply in a fresh coroutineScope, so callers get one suspending call that returns
 * only after the whole round ends.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterReachability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

// Esegue un singolo "round" di probe (connection + auth + servizi + esterni in parallelo),
// applica i risultati e ritorna true al termine.
internal suspend fun CoroutineScope.runProbe(
    repo: RouterRepository,
    revision: Long,
    clearFeedback: Boolean,
    reachState: androidx.compose.runtime.MutableState<RouterReachability>,
    statusesState: androidx.compose.runtime.MutableState<List<ProtocolStatus>>,
    publicStatusesState: androidx.compose.runtime.MutableState<List<ProtocolStatus>>,
    activatingState: androidx.compose.runtime.MutableState<Boolean>,
    errorState: androidx.compose.runtime.MutableState<String?>
): Boolean {
        // All probes become children of this scope, so a failing probe cancels its siblings and
        // the exception propagates out of runProbe.
        coroutineScope {
            probeAndApply(repo, revision, clearFeedback, reachState, statusesState, publicStatusesState, activatingState, errorState)
        }
    // Returns true even when the results were discarded as stale or no router was active.
    return true
}
