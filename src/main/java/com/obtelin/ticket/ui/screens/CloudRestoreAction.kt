/*
 * Pulls cloud data with replace set and reports the result, for example "(12)" appended to
 * the done text. On failure it reports the throwable's message, or serverUnreachable when that
 * message is null.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.ui.i18n.Strings

/** On-demand cloud restore of the account screen. */
private class CloudRestoreAction(
    private val service: CloudSyncService,
    private val message: MutableState<String>,
    private val isError: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    /** Restores from the cloud and reports the restored count. */
    suspend operator fun invoke() {
        service.pullAndRestore(replace = true)
            .onSuccess { count -> report(message, isError, "${Strings.cloudRestoreDone} ($count)") }
            .onFailure { report(message, isError, it.message ?: Strings.serverUnreachable, error = true) }
        // This runs after the result callbacks, so busy clears only once a message has been
        // reported.
        busy.value = false
    }
}
