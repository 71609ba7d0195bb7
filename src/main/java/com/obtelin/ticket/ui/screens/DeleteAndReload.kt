/*
 * Deletes a router file by id, then always calls reload, reporting a delete error through message.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.deleteRouterFile

import kotlin.Pair

internal suspend fun deleteAndReload(
    repository: RouterRepository,
    id: String,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    files: MutableState<List<RouterFile>>,
    portalDir: MutableState<String?>,
) {
    // A failed delete is only reported; it neither throws nor skips the reload.
    repository.deleteRouterFile(id).onFailure { message.value = false to (it.message ?: "Échec") }
    reload(repository, loading, files, message, portalDir)
}
