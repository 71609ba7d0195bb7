/*
 * Renders the confirm button of a portal restore prompt. A click first closes the confirmation,
 * marks installing with a fixed progress of 0.5 and a localized stage text, then runs
 * restorePortal in a coroutine and reports its Result through the shared message state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.obtelin.ticket.data.portal.PortalStudio
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun RestorePortalButtonContent(
    scope: CoroutineScope,
    repository: RouterRepository,
    installed: MutableState<PortalStudio.Installed?>,
    confirmRestore: MutableState<Boolean>,
    installing: MutableState<Boolean>,
    progress: MutableState<Float?>,
    stage: MutableState<String>,
    message: MutableState<Pair<Boolean, String>?>
) {
    TextButton(onClick = {
        confirmRestore.value = false
        installing.value = true
        progress.value = 0.5f
        stage.value = Strings.tr("Restauration…", "Restoring…")
        scope.launch {
            // Dispatchers.Default keeps the restore work off the UI thread; the state writes below
            // run after it in scope's own context.
            val r = withContext(Dispatchers.Default) { restorePortal(repository) }
            installing.value = false
            if (r.isSuccess) {
                installed.value = null
                message.value = true to Strings.tr("Portail d'origine rétabli.", "Original portal restored.")
            }
            // On failure, message becomes false paired with the exception text, or "Échec" when
            // that text is null.
            r.exceptionOrNull()?.let { message.value = false to (it.message ?: "Échec") }
        }
    }) { Text(Strings.tr("Restaurer", "Restore")) }
}
