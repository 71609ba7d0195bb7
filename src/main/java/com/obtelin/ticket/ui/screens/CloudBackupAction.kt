/*
 * Runs a manual cloud push and writes the outcome into shared screen state. On success the done
 * text is reported and lastBackup is updated, and on failure the error text is reported. busy is
 * cleared in both cases, so the caller sets it before invoking.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.i18n.Strings

/** On-demand cloud backup of the account screen. */
private class CloudBackupAction(
    private val service: CloudSyncService,
    private val prefs: AppPreferences,
    private val message: MutableState<String>,
    private val isError: MutableState<Boolean>,
    private val lastBackup: MutableState<Long>,
    private val busy: MutableState<Boolean>,
) {
    /** On-demand push; failure is surfaced, success records the new backup time. */
    suspend operator fun invoke() {
        service.pushNow()
            .onSuccess {
                report(message, isError, Strings.cloudBackupDone)
                // The time is read back from prefs rather than computed here.
                lastBackup.value = prefs.lastCloudBackupMs
            }
            .onFailure { report(message, isError, it.message ?: Strings.serverUnreachable, error = true) }
        busy.value = false
    }
}
