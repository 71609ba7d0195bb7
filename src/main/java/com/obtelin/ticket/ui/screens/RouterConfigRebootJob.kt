/*
 * Asks the repository to reboot the router and reports the Result through two state holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

internal suspend fun rebootRouterConfig(
    repository: RouterRepository,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Neither holder is cleared first. A failure stores the exception's message, which may be
    // null.
    repository.reboot()
        .onSuccess { message.value = Strings.rebootRouter }
        .onFailure { error.value = it.message }
}
