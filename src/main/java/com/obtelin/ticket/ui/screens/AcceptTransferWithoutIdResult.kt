/*
 * Accepts a transfer through the repository, passing null rather than a transfer id.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

internal suspend fun acceptTransferWithoutIdResult(repo: RouterRepository) =
    repo.acceptTransfer(null)
