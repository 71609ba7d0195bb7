/*
 * Switches the sync service to a saved cloud account and reports the outcome; on success the
 * returned count is appended, so 3 gives the switched message followed by " (3)".
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.cloud.SavedCloudAccount
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.i18n.Strings

internal suspend fun accountScreenSwitchTo(
    service: CloudSyncService,
    account: SavedCloudAccount,
    preferences: AppPreferences,
    messageState: MutableState<String>,
    isErrorState: MutableState<Boolean>,
    lastBackupState: MutableState<Long>,
    busyState: MutableState<Boolean>,
) {
    service.switchToAccount(account)
        .onFailure { e -> report(messageState, isErrorState, e.message ?: Strings.serverUnreachable, true) }
        .onSuccess { n -> report(messageState, isErrorState, Strings.accountSwitched + " ($n)") }
    // Reread after either outcome so the shown last-backup time matches what the preferences now
    // hold; busy is cleared last.
    lastBackupState.value = preferences.lastCloudBackupMs
    busyState.value = false
}
