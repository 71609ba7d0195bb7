/*
 * Private suspend helper that returns repository.readRouterFile's Result unchanged.
 */
package com.obtelin.ticket.ui.screens

import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.data.repository.RouterRepository

private suspend fun readFileResult(repository: RouterRepository, file: RouterFile): Result<ByteArray> =
    repository.readRouterFile(file)
