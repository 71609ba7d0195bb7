/*
 * Renders a right-aligned column of action buttons for one file row: preview, download and delete.
 * Preview and download read the file with repository.readRouterFile in a coroutine on scope, and
 * report failures through message. Preview stores the entry name and decoded text in preview.
 * Download passes the bytes to save and drives progress and stage. Every button clears selected
 * first.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment

import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings

import kotlin.Pair

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Aperçu / Télécharger / Supprimer pour une ligne. */
@Composable
private fun RouterFileActions(
    repository: RouterRepository,
    scope: CoroutineScope,
    file: RouterFile?,
    entry: Entry,
    save: ((String, String, ByteArray?) -> Unit)?,
    selected: MutableState<Entry?>,
    preview: MutableState<Pair<String, String>?>,
    message: MutableState<Pair<Boolean, String>?>,
    progress: MutableState<Float?>,
    stage: MutableState<String?>,
    confirmDelete: MutableState<Entry?>,
) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.End) {
        // Preview is offered only for files flagged as text, since the bytes are decoded to a
        // string.
        if (file != null && file.isText) {
            TextButton(onClick = {
                selected.value = null
                scope.launch {
                    // The read runs on the scope's own dispatcher. A false first element in
                    // message marks an error, with fallback text when the exception has none.
                    repository.readRouterFile(file).fold(
                        onSuccess = { preview.value = entry.name to it.decodeToString() },
                        onFailure = { message.value = false to (it.message ?: "Lecture impossible") },
                    )
                }
            }) { Text(Strings.tr("Aperçu", "Preview")) }
        }
        // Download needs both a save callback and a resolved file.
        if (save != null && file != null) {
            TextButton(onClick = {
                selected.value = null
                scope.launch {
                    progress.value = 0.5f  // en cours, pas de % réel
                    stage.value = Strings.tr("Récupération de ${entry.name}…", "Downloading…")
                    // The read is moved to Dispatchers.Default, unlike the preview read.
                    val r = withContext(Dispatchers.Default) { repository.readRouterFile(file) }
                    // The progress indicator is cleared before the outcome is handled, for success
                    // and failure alike.
                    progress.value = null
                    // The MIME type is always generic octet-stream, whatever the file is.
                    r.onSuccess { save(entry.name, "application/octet-stream", it) }
                    r.onFailure { message.value = false to (it.message ?: "Lecture impossible") }
                }
            }) { Text(Strings.tr("Télécharger", "Download")) }
        }
        // Delete does nothing itself; it only stores the entry in confirmDelete, and it is shown
        // even when file is null.
        TextButton(onClick = { selected.value = null; confirmDelete.value = entry }) {
            Text(Strings.tr("Supprimer", "Delete"))
        }
    }
}
