/*
 * Renders a full-width outlined button as a lazy list item; clicking it only sets the shared
 * addingProfile flag to true.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import com.obtelin.ticket.ui.i18n.Strings

private class AddProfileButtonItem(
    private val addingProfile: androidx.compose.runtime.MutableState<Boolean>,
) {
    @androidx.compose.runtime.Composable
    operator fun LazyItemScope.invoke() {
        androidx.compose.material3.OutlinedButton(
            onClick = { addingProfile.value = true },
            modifier = Modifier.fillMaxWidth(),
            content = { androidx.compose.material3.Text(Strings.tr("Ajouter un paquet de vitesse", "Add a speed package")) }
        )
    }
}
