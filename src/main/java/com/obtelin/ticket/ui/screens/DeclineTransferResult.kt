/*
 * Declines a transfer by id by sending the decision string "decline" to the repository.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

internal suspend fun declineTransferResult(repo: RouterRepository, id: Int) =
    repo.decideTransfer(id, "decline")
