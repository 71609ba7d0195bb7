/*
 * Shows the header row of a router folder listing: the current path, a button to go up one level,
 * and a button that backs up the whole folder. It holds no state of its own. Every button reads
 * and writes the shared MutableState holders passed in, so the surrounding screen recomposes when
 * the folder, files, message, progress or stage change.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.data.repository.RouterRepository
import kotlinx.coroutines.CoroutineScope

internal class RouterFolderRow(private val folderState: MutableState<String>, private val scope: CoroutineScope, private val repo: RouterRepository, private val save: ((String, String, ByteArray) -> Unit)?, private val filesState: MutableState<List<RouterFile>>, private val messageState: MutableState<Pair<Boolean, String>?>, private val progressState: MutableState<Float?>, private val stageState: MutableState<String>) {
    @Composable
    operator fun invoke(listScope: LazyItemScope) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The folder is held without a leading slash, so the root (an empty string) is shown
            // as "/" and "a/b" as "/a/b".
            Text("/${folderState.value}", Modifier.weight(1f), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
            // Going up drops the last segment, so "a/b/c" becomes "a/b" and "a" becomes "" (root).
            // At root the button is hidden because the path is blank.
            if (folderState.value.isNotBlank()) TextButton(onClick = { folderState.value = folderState.value.substringBeforeLast('/', "") }) { Icon(Icons.Filled.ArrowBack, null); Spacer(Modifier.width(6.dp)); Text("Parent") }
            // Backup is only enabled when no progress value is set, meaning no transfer is under
            // way, and a save callback exists. The callback and the current folder are passed to
            // backupFolder together with the shared states.
            TextButton(enabled = progressState.value == null && save != null, onClick = { backupFolder(scope, save, filesState, messageState, progressState, stageState, repo, folderState.value) }) {
                Icon(Icons.Filled.Archive, null); Spacer(Modifier.width(6.dp)); Text("Backup dossier")
            }
        }
    }
}
