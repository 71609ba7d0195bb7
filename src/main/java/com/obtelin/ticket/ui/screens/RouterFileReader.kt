/*
 * Reads one router file through the repository and returns its raw bytes, or the failure, as a
 * Result.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.data.repository.RouterRepository

private class RouterFileReader(private val repo: RouterRepository, private val file: RouterFile) {
    suspend operator fun invoke(): Result<ByteArray> = repo.readRouterFile(file)
}
