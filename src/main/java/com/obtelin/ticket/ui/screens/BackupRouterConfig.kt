/*
 * Saves a router configuration backup under the entered name, reporting success through message
 * and failure through error.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

internal suspend fun backupRouterConfig(
    repo: RouterRepository,
    backupName: MutableState<String>,
    message: MutableState<String>,
    error: MutableState<String?>,
) {
    // Falls back to a default file name when none was entered
    val name = backupName.value.trim().ifBlank { "obtelin-backup" }
    // On failure error gets the exception's message, which may be null; success does not clear
    // error.
    repo.backupConfig(name)
        .onSuccess { message.value = "${Strings.applied}: ${Strings.backupConfig}" }
        .onFailure { error.value = it.message }
}
