/*
 * Shows the router's files as a folder-by-folder browser built from a flat list of slash-separated
 * paths, and lets the user upload, download, zip, preview and delete them. RouterFilesScreen keeps
 * every piece of screen state in remembered MutableState holders and hands those holders to the
 * private helpers upload, reload and backupFolder. The helpers run in the composition's coroutine
 * scope and write progress, notices and the refreshed list back into the holders. Every upload
 * batch ends with reload, and the visible listing is recomputed from files and currentPath
 * whenever either changes.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.repository.hotspotHtmlDirectory
import com.obtelin.ticket.data.repository.routerFiles
import com.obtelin.ticket.ui.i18n.Strings.tr
import com.obtelin.ticket.ui.platform.fileDropTarget
import com.obtelin.ticket.ui.platform.rememberFileSaver
import com.obtelin.ticket.ui.platform.rememberFilesPicker
import com.obtelin.ticket.ui.platform.rememberFolderPicker
import com.obtelin.ticket.ui.platform.zipBytes
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject

/**
 * Gestion des fichiers du routeur, comme un Explorateur : barre d'adresse
 * (navigation, téléversement vers le dossier affiché), glisser-déposer,
 * détails, suppression.
 */
@Composable
fun RouterFilesScreen() {
    val scope = rememberCoroutineScope()
    val repo: RouterRepository = koinInject()
    // Starts true so the empty-folder row, which needs loading to be false, stays hidden until the
    // first reload finishes.
    val loading = remember { mutableStateOf(true) }
    val files = remember { mutableStateOf<List<RouterFile>>(emptyList()) }
    // Dossier portail du hotspot (null en attendant la réponse).
    val hotspotDir = remember { mutableStateOf<String?>(null) }
    // Dossier courant ; les téléversements y sont envoyés.
    val currentPath = rememberSaveable { mutableStateOf("") }
    // Null means no transfer is running; a value from 0 to 1 shows ProgressCard. Both upload and
    // backupFolder write it.
    val uploadProgress = remember { mutableStateOf<Float?>(null) }
    val uploadStage = remember { mutableStateOf("") }
    // The Boolean marks success or failure; null hides RouterFileStatusItem.
    val notice = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val hover = remember { mutableStateOf(false) }
    // Élément sélectionné (ouvre la fiche Détails), aperçu d'un fichier et
    // fichier en attente de suppression (ouvre la confirmation).
    val selected = remember { mutableStateOf<Entry?>(null) }
    val viewing = remember { mutableStateOf<Pair<String, String>?>(null) }
    val pendingDelete = remember { mutableStateOf<Entry?>(null) }

    // Keyed on Unit, so the first load, including the hotspot folder lookup, runs once when the
    // screen enters composition.
    LaunchedEffect(Unit) { reload(repo, loading, files, notice, hotspotDir) }

    // Fichiers choisis : envoyés dans le dossier courant.
    val pickFiles = rememberFilesPicker { picked ->
        upload(scope, notice, uploadProgress, uploadStage, repo, loading, files, hotspotDir, picked, currentPath.value)
    }
    // Dossier choisi : envoyé sous son nom dans le dossier courant.
    val pickFolder = rememberFolderPicker { rootName, picked ->
        upload(scope, notice, uploadProgress, uploadStage, repo, loading, files, hotspotDir, picked, listOf(currentPath.value, rootName).filter(String::isNotBlank).joinToString("/"))
    }
    // On success the notice becomes a confirmation; on failure the existing notice is left
    // unchanged. The saver can be null, so callers invoke it with ?.invoke.
    val saver = rememberFileSaver { ok ->
        notice.value = if (ok) true to tr("Enregistré sur le téléphone.", "Saved.") else notice.value
    }

    // Liste filtrée et triée comme un explorateur : dossiers d'abord.
    val entries = remember(files.value, currentPath.value) {
        // Example: with path "a" the prefix is "a/". "a/b/c.txt" yields folder "b", "a/d.txt"
        // yields a file row, and "ab/x" is skipped because it lacks the "a/" prefix.
        val path = currentPath.value
        val prefix = if (path.isBlank()) "" else "$path/"
        val folders = mutableSetOf<String>()
        val entries = mutableListOf<Entry>()
        // Sous-dossiers reconstruits depuis les chemins des fichiers
        // (auto-suffisant même sans entrée "dossier" explicite).
        for (f in files.value) {
            // Skips the directory entry for the folder being shown, which would otherwise produce
            // an empty name.
            if (!f.name.startsWith(prefix) || f.name == path) continue
            val rest = f.name.removePrefix(prefix)
            if (rest.contains('/')) {
                folders += rest.substringBefore('/')
            } else if (f.isDir()) {
                folders += rest
            } else {
                entries += Entry(rest, f.name, false, f)
            }
        }
        // Folders come from a set, so a folder named by several files appears once. They are
        // sorted case-sensitively, while files below are sorted case-insensitively.
        val dirs = folders.sorted().map { name ->
            val fp = prefix + name
            // Attaches the explicit directory RouterFile when one exists; for folders inferred
            // only from file paths, file is null and Details shows a size of 0.
            Entry(name, fp, true, files.value.firstOrNull { it.name == fp && it.isDir() })
        }
        // Folders always come before files, as in a desktop file explorer.
        dirs + entries.sortedBy { it.name.lowercase() }
    }
    // The border turns cyan while a drag hovers over the drop area.
    val borderColor by animateColorAsState(
        if (hover.value) ObteLinColors.cyan else MaterialTheme.colorScheme.outline.copy(alpha = 0.35f), label = "drop",
    )

    // Glisser-déposer : n'importe quel fichier/dossier déposé est envoyé dans
    // le dossier courant.
    val dropModifier = fileDropTarget(Modifier.fillMaxSize(), { hover.value = it }) { dropped ->
        upload(scope, notice, uploadProgress, uploadStage, repo, loading, files, hotspotDir, dropped, currentPath.value)
    }

    // Détails d'un élément.
    selected.value?.let { entry ->
        val f = entry.file
        // The confirm button depends on the kind of entry: a file is downloaded, a folder is
        // zipped, and anything else only closes the dialog.
        AlertDialog(
            onDismissRequest = { selected.value = null },
            title = { Text(entry.name) },
            text = {
                val meta = buildString {
                    append(entry.path)
                    append("\n")
                    // Falls back to 0 bytes when the entry has no backing RouterFile.
                    append(RouterFile.human(f?.size ?: 0L))
                    f?.created?.let { append(" · $it") }
                }
                Text(meta)
            },
            confirmButton = {
                if (f != null && !entry.dir) {
                    TextButton(onClick = {
                        selected.value = null
                        scope.launch {
                            // The bytes reach the saver only when the download succeeds.
                            repo.downloadFile(f).onSuccess { saver?.invoke(f.baseName, "application/octet-stream", it) }
                        }
                    }) {}
                } else if (entry.dir) {
                    // Téléchargement d'un dossier entier en ZIP.
                    TextButton(onClick = {
                        selected.value = null
                        backupFolder(scope, saver, files, notice, uploadProgress, uploadStage, repo, entry.path)
                    }) {}
                } else {
                    // Reached for a non-folder entry without a RouterFile, so there is nothing to
                    // download.
                    TextButton(onClick = { selected.value = null }) {}
                }
            },
            dismissButton = { TextButton(onClick = { selected.value = null }) {} },
        )
    }

    // Aperçu d'un fichier texte.
    viewing.value?.let { (name, text) ->
        AlertDialog(
            onDismissRequest = { viewing.value = null },
            title = { Text(name) },
            text = {
                Text(
                    text,
                    modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            confirmButton = { TextButton(onClick = { viewing.value = null }) {} },
        )
    }

    // Confirmation de suppression.
    pendingDelete.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text(tr("Supprimer « ${entry.name} » ?", """Delete “${entry.name}”?""")) },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete.value = null
                    entry.file?.id?.let { scope.launch { deleteAndReload(repo, it, notice, loading, files, hotspotDir) } }
                }) {}
            },
            dismissButton = { TextButton(onClick = { pendingDelete.value = null }) {} },
        )
    }

    // The drop modifier sits on the whole list, so a drop anywhere on the screen uploads into the
    // current folder.
    LazyColumn(
        modifier = dropModifier,
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item { ToolbarRow(scope, repo, loading, files, notice, hotspotDir, uploadProgress) }
        item { StatusBar(loading) }
        item { RouterFilesItem(hotspotDir.value, files.value) { currentPath.value = it } }
        item { DropZone(hover.value, borderColor, currentPath.value, uploadProgress.value, pickFolder, pickFiles) }
        // The progress row exists only while a transfer is running.
        uploadProgress.value?.let { p ->
            item { ProgressCard(p, uploadStage.value) }
        }
        notice.value?.let { (ok, msg) -> item { RouterFileStatusItem(msg, ok)(this) } }
            item {
                RouterFolderRow(
                    currentPath,
                    scope, repo, saver, files, notice, uploadProgress, uploadStage,
                )(this)
            }
            // The empty row needs both a finished load and no entries, so it never flashes during
            // a fetch.
            if (!loading.value && entries.isEmpty()) {
                item { EmptyRow() }
            }
        // Rows are keyed by full path, so they keep their identity across reloads and folder
        // changes.
        items(entries, key = { it.path }) { entry ->
            FileRow(entry, currentPath, selected, files)
        }
    }
}

/**
 * Uploads the picked files one after another into the folder into, then refreshes the list.
 */
private fun upload(scope: CoroutineScope, notice: MutableState<Pair<Boolean, String>?>, progress: MutableState<Float?>, stage: MutableState<String>, repo: RouterRepository, loading: MutableState<Boolean>, files: MutableState<List<RouterFile>>, hotspotDir: MutableState<String?>, picked: List<Pair<String, ByteArray>>, into: String) {
    // An empty pick means nothing could be read, so an error notice is shown and nothing is
    // uploaded.
    if (picked.isEmpty()) {
        notice.value = false to tr("Aucun fichier lisible.", "No readable file.")
        return
    }
    // Clears the previous notice so it does not linger during the new batch.
    notice.value = null
    scope.launch {
        var ok = 0
        val failed = mutableListOf<String>()
        val primary = mutableSetOf<String>()
        picked.forEachIndexed { i, (name, bytes) ->
            progress.value = i.toFloat() / picked.size
            stage.value = tr("Envoi ${i + 1}/${picked.size} : $name", "Uploading $name")
            val result =
                withContext(Dispatchers.Default) { repo.uploadFile(listOf(into, name).filter(String::isNotBlank).joinToString("/"), bytes) }
            // Successful results feed a set, so identical returned values are listed once; each
            // failure keeps its file name and error message.
            if (result.isSuccess) { ok++; primary += result.getOrThrow() } else failed += "$name : ${result.exceptionOrNull()?.message}"
        }
        progress.value = null
        // The root folder is shown as "/" in the message.
        val dir = into.ifBlank { "/" }
        notice.value = if (failed.isEmpty()) {
            true to tr("$ok fichier(s) envoyé(s) dans « $dir » (${primary.joinToString(" + ")}).", "$ok file(s) uploaded.")
        } else {
            // Only the first three failures are listed, to keep the notice short.
            false to tr("$ok envoyé(s), ${failed.size} échec(s) : ", "") + failed.take(3).joinToString(" · ")
        }
        // Reloads even after partial failure, so files that did arrive show up.
        reload(repo, loading, files, notice, hotspotDir)
    }
}

/**
 * Refreshes the file list and fetches the hotspot folder if it is still unknown. A successful
 * reload leaves the notice as it is, so an upload result stays visible.
 */
internal suspend fun reload(repo: RouterRepository, loading: MutableState<Boolean>, files: MutableState<List<RouterFile>>, notice: MutableState<Pair<Boolean, String>?>, hotspotDir: MutableState<String?>) {
    loading.value = true
    repo.routerFiles()
        .onSuccess {
            files.value = it
        }
        .onFailure { notice.value = false to (it.message ?: "Lecture impossible") }
    // Queried only while the value is null; a null answer means the next reload asks again.
    if (hotspotDir.value == null) hotspotDir.value = repo.hotspotHtmlDirectory()
    loading.value = false
}

/** Télécharge [prefix] (dossier) fichier par fichier et l'enregistre en ZIP. */
internal fun backupFolder(scope: CoroutineScope, saver: ((String, String, ByteArray) -> Unit)?, files: MutableState<List<RouterFile>>, notice: MutableState<Pair<Boolean, String>?>, progress: MutableState<Float?>, stage: MutableState<String>, repo: RouterRepository, prefix: String) {
    scope.launch {
        // Appending "/" keeps "www" from matching "www2/…". A blank prefix selects every file on
        // the router.
        val targets = files.value.filter { !it.isDir() && (prefix.isBlank() || it.name.startsWith("$prefix/")) }
        if (targets.isEmpty()) {
            notice.value = false to tr("Dossier vide.", "Empty folder.")
            return@launch
        }
        // Paths inside the ZIP are relative to the folder: with prefix "www", "www/css/a.css"
        // becomes "css/a.css".
        val stripped = if (prefix.isBlank()) "" else "$prefix/"
        // A linked map keeps the ZIP entries in download order.
        val entries = linkedMapOf<String, ByteArray>()
        targets.forEachIndexed { i, f ->
            progress.value = i.toFloat() / targets.size
            stage.value = tr("Récupération ${i + 1}/${targets.size} : ${f.baseName}", "Downloading ${f.baseName}")
            // Failed downloads are dropped; only the count is reported afterwards.
            withContext(Dispatchers.Default) { repo.downloadFile(f) }.onSuccess { entries[f.name.removePrefix(stripped)] = it }
        }
        progress.value = null
        // Nothing was downloaded, so no ZIP is produced.
        if (entries.isEmpty()) {
            notice.value = false to tr("Aucun fichier récupéré (activez l'accès distant ou SSH).", "Nothing downloaded.")
            return@launch
        }
        // runCatching turns a ZIP error into a notice instead of an exception in the coroutine.
        runCatching { zipBytes(entries) }
            .onSuccess { zip ->
                saver?.invoke("${prefix.substringAfterLast('/').ifBlank { "routeur" }}.zip", "application/zip", zip)
                // After a partial download, the saved archive is followed by a notice counting the
                // files that could not be read.
                if (entries.size < targets.size) notice.value = false to tr(
                    "${targets.size - entries.size} fichier(s) n'ont pas pu être lus.", ""
                )
            }
            .onFailure { notice.value = false to (it.message ?: "ZIP") }
    }
}
