/*
 * The rows of RouterFilesScreen that no other part draws: the header with a refresh button
 * (disabled while a load or a transfer runs), the loading card and the empty-folder state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.components.JpLoadingCard
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws the files header; its refresh button starts reload in the given scope, which writes the
 * listing, the notice and the hotspot folder into the holders passed here, so reload's results
 * land in the same state the rest of the screen reads.
 */
@Composable
internal fun LazyItemScope.ToolbarRow(
    scope: CoroutineScope,
    repo: RouterRepository,
    loading: MutableState<Boolean>,
    files: MutableState<List<RouterFile>>,
    notice: MutableState<Pair<Boolean, String>?>,
    hotspotDir: MutableState<String?>,
    uploadProgress: MutableState<Float?>,
) {
    // The button is enabled only when loading is false and uploadProgress is null; any non-null
    // progress, even 0f, disables it.
    JpScreenHeader(
        title = Strings.tr("Fichiers du routeur", "Router files"),
        actions = {
            IconButton(
                onClick = { scope.launch { reload(repo, loading, files, notice, hotspotDir) } },
                enabled = !loading.value && uploadProgress.value == null,
            ) { Icon(Icons.Default.Refresh, Strings.refresh) }
        },
    )
}

/**
 * Reads loading.value, so the card follows the flag on each recomposition.
 */
@Composable
internal fun LazyItemScope.StatusBar(loading: MutableState<Boolean>) =
    JpLoadingCard(loading.value, Strings.tr("Lecture des fichiers…", "Reading files…"))

/**
 * Title only, no action and no state read: the caller decides when an empty folder is shown.
 */
@Composable
internal fun LazyItemScope.EmptyRow() =
    JpEmptyState(title = Strings.tr("Dossier vide", "Empty folder"))
