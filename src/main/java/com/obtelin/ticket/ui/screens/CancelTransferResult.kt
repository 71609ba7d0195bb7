/*
 * Cancels a transfer by id through the same repository decision call, using "cancel".
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.repository.RouterRepository

internal suspend fun cancelTransferResult(repo: RouterRepository, id: Int) =
    repo.decideTransfer(id, "cancel")
