package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.assist.AssistGrant
import com.obtelin.ticket.data.repository.RouterRepository

/** Révoque l'accès individuel de l'utilisateur du grant. */
suspend fun revokeAssistGrant(g: AssistGrant, repository: RouterRepository): String =
    remoteAssistAssist(repository).revoke(g.user)
