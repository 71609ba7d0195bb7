/*
 * Accepts the transfer with this id through the repository, returning its result.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

internal suspend fun acceptTransferByIdResult(repo: RouterRepository, id: Int) =
    repo.acceptTransfer(id)
