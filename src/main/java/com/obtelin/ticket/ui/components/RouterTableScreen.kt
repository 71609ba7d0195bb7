/*
 * Loads rows from the repository table at a path and shows them as cards under a header, with a
 * refresh button, error text and an empty state. All three state holders are remembered, so they
 * survive recomposition, and a single local reload function is the only place that fills them. The
 * same reload is handed to the header actions and to each row's content.
 */
package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.koin.compose.koinInject

// Shared section that renders a list of rows loaded from the router table at `path`.
// Each row is a Map; the caller provides a `rowContent` composable that renders
// each row. Includes a refresh button, a loading indicator, and an error/empty state.
@Composable
fun RouterTableScreen(
    title: String,
    path: String,
    filters: Map<String, String> = emptyMap(),
    actions: (@Composable (reload: () -> Unit) -> Unit)? = null,
    // A card shown above the rows (for instance a form that adds one), given reload.
    draftContent: (@Composable (reload: () -> Unit) -> Unit)? = null,
    // Title and subtitle lines of a row, used when no rowContent is given.
    rowTitle: (@Composable (row: Map<String, String>) -> Unit)? = null,
    rowSubtitle: (@Composable (row: Map<String, String>) -> Unit)? = null,
    rowContent: @Composable (row: Map<String, String>, reload: () -> Unit) -> Unit = { row, _ ->
        rowTitle?.invoke(row)
        rowSubtitle?.invoke(row)
    },
) {
    val repository: RouterRepository = koinInject()
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<Map<String, String>>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val loadJob = remember { mutableStateOf<Job?>(null) }

    // Marks loading and clears the old error before launching, so the spinner shows at once and a
    // stale message disappears. On success the rows are replaced whole. On failure the previous
    // rows stay and only the error is set. Loading is cleared after either outcome.
    fun reload() {
        loadJob.value?.cancel()
        loading.value = true
        error.value = null
        loadJob.value = scope.launch {
            val result = repository.listTable(path, filters)
            // A load replaced by a newer one leaves the state to it.
            if (!isActive) return@launch
            result.onSuccess { rows.value = it }
                .onFailure { error.value = it.message }
            loading.value = false
        }
    }

    // Runs reload on first composition and again whenever path changes. Filters are read at the
    // moment each reload runs.
    LaunchedEffect(path) { reload() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        JpScreenHeader(title) {
            if (loading.value) {
                CircularProgressIndicator(
                    color = ObteLinColors.magenta,
                    strokeWidth = 2.dp,
                    modifier = Modifier.size(22.dp),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled while a load is running, so refresh taps cannot start overlapping loads.
            // The label carries the current row count, e.g. 12 rows shows the refresh text
            // followed by "(12)".
            OutlinedButton(
                enabled = !loading.value,
                onClick = { reload() },
                shape = MaterialTheme.shapes.medium,
            ) { Text("${Strings.refresh}  (${rows.value.size})") }
        }

        // Receives reload so that custom actions can refetch the table after changing it.
        actions?.invoke(::reload)
        draftContent?.invoke(::reload)

        error.value?.let { message ->
            Text(text = message, color = MaterialTheme.colorScheme.error)
        }

        // Shown only when there are no rows and no load is running. It can appear together with
        // the error text after a failed first load.
        if (rows.value.isEmpty() && !loading.value) {
            JpEmptyState(Strings.noData)
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
            itemsIndexed(rows.value) { _, row ->
                JpCard {
                    // Each row gets the same reload, so an edit made inside a card can refresh the
                    // whole list.
                    rowContent(row, ::reload)
                }
            }
        }
    }
}
