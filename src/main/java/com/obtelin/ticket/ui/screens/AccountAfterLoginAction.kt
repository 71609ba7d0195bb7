/*
 * Runs once after login as a suspend call.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.cloud.CloudSyncService
import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.ui.i18n.Strings

/**
 * Action post-connexion : prépare les données du compte connecté (ou restaure depuis le cloud
 * sans identifiant de compte), signale le nombre d'éléments restaurés et rafraîchit la date de
 * dernière sauvegarde.
 */
internal class AccountAfterLoginAction(
    private val session: CloudSession,
    private val sync: CloudSyncService,
    private val prefs: AppPreferences,
    private val message: MutableState<String>,
    private val isError: MutableState<Boolean>,
    private val lastBackup: MutableState<Long>
) {
    suspend operator fun invoke() {
        val uid = session.user.value?.id
        // When there is no user id, or it is blank, the account is restored from the cloud.
        // Otherwise ensureAccountData prepares the data for that id. Both paths return a Result
        // holding a count.
        val r = if (uid.isNullOrBlank()) sync.pullAndRestore(true) else sync.ensureAccountData(uid)
        // A message appears only for a successful count above zero, for example 5 gives "… (5)". A
        // count of zero and any failure leave the message untouched.
        if (r.isSuccess && r.getOrNull()!! > 0) report(
            message,
            isError,
            "${Strings.cloudRestoreDone} (${r.getOrNull()!!})"
        )
        // This is refreshed whatever the outcome.
        lastBackup.value = prefs.lastCloudBackupMs
    }
}
