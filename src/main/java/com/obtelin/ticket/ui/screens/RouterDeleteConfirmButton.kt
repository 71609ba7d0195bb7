/*
 * Renders the "yes" action of a router delete confirmation. Tapping it closes the prompt and
 * launches the deletion job with the shared state holders.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.ui.i18n.Strings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RouterDeleteConfirmButton(
    scope: CoroutineScope,
    repository: RouterRepository,
    onDeleted: () -> Unit,
    confirmDelete: MutableState<Boolean>,
    router: MutableState<RouterConfig?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    message: MutableState<String?>,
) {
    TextButton(
        onClick = {
            confirmDelete.value = false
            scope.launch {
                // The job runs in the caller's scope, so cancelling that scope can stop a deletion
                // that is still in progress.
                deleteRouterAndNotify(router, busy, error, message, repository, onDeleted)
            }
        },
    ) { Text(Strings.yes) }
}
