/*
 * Runs /export over SSH and shares the resulting text as config.rsc, then sets message; any
 * failure writes its message to error instead.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.i18n.Strings

internal suspend fun exportRouterConfig(
    repo: RouterRepository,
    share: ShareHelper,
    message: MutableState<String>,
    error: MutableState<String?>,
) {
    repo.sshRun("/export")
        .onSuccess {
            share.shareText(it, "config.rsc")
            message.value = Strings.exportConfig
        }
        .onFailure { error.value = it.message }
}
