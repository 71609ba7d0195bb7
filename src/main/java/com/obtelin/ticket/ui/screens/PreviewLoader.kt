/*
 * Loads a router file and shows its start as a text preview under the entry's name. On failure it
 * posts an error message with a false flag instead.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.data.repository.RouterRepository

private class PreviewLoader(private val repo: RouterRepository, private val file: RouterFile, private val entry: Entry, private val previewState: MutableState<Pair<String, String>?>, private val messageState: MutableState<Pair<Boolean, String>?>) {
    suspend operator fun invoke() {
        // The bytes are decoded as UTF-8 and cut to 20,000 characters. Without an exception
        // message, the fixed French fallback text is used.
        repo.readRouterFile(file).onSuccess { bytes -> previewState.value = entry.name to bytes.decodeToString().take(20_000) }.onFailure { messageState.value = false to (it.message ?: "Lecture impossible") }
    }
}
