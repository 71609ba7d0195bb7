/*
 * Revokes the pass's user session, clears the caller's pass and returns the revoke result.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.assist.AssistPass
import com.obtelin.ticket.data.repository.RouterRepository

/**
 * Revoque la session d'assistance, vide le pass et renvoie le message.
 */
private suspend fun revokePass(
    pass: AssistPass,
    repository: RouterRepository,
    onPass: (AssistPass?) -> Unit,
): String? {
    val r = assist(repository).revoke(pass.user)
    // Runs only after revoke returns, so if revoke throws, the pass stays set.
    onPass(null)
    return r
}
