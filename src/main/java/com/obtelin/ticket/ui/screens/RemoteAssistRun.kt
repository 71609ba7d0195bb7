/*
 * Runs one remote assist action, then always reloads both lists and clears the busy flag, whatever
 * the outcome.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.assist.AdminLogin
import com.obtelin.ticket.data.assist.AssistGrant
import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Lance une action d'accès distant, affiche le bilan (message renvoyé par l'action en cas de
 * succès, message de l'exception sinon), puis recharge accès + connectés et libère l'état occupé.
 */
internal suspend fun remoteAssistRun(
    block: suspend () -> String,
    msg: MutableState<Pair<String, Boolean>?>,
    repo: RouterRepository,
    grants: MutableState<List<AssistGrant>>,
    logins: MutableState<List<AdminLogin>>,
    busy: MutableState<Boolean>,
) {
    // runCatching catches any Throwable; a failure without a message falls back to "erreur", and
    // the Boolean marks success.
    runCatching { block() }.onSuccess { msg.value = it to true }.onFailure { msg.value = (it.message ?: "erreur") to false }
    // Reloading before clearing busy keeps the buttons disabled until the refreshed lists arrive.
    remoteAssistReload(repo, grants, logins)
    busy.value = false
}
