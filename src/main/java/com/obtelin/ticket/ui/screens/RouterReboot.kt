/*
 * Hands a router reboot to the repository; callers must be inside a coroutine.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

private suspend fun rebootRouter(repository: RouterRepository) {
    repository.reboot()
}
