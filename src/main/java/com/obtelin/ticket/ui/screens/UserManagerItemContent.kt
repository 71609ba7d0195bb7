/*
 * Shows a card holding a creation label and a full-width linear progress bar filled to the
 * progress value fixed at construction.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.i18n.Strings

/** Creation progress indicator (item of the LazyColumn). */
internal class UserManagerItemContent(private val progress: Float) {
    @Composable
    fun LazyItemScope.Content() {
        // Label and bar sit together inside the shared card wrapper.
        JpCard {
            Text(Strings.tr("Création des comptes…", "Creating…"))
            // The lambda is read when the bar draws, but progress is a constructor value, so each
            // new value needs a new instance.
            LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
        }
    }
}
