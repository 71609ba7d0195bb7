/*
 * Displays the shared status message as medium body text in the success colour.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.ui.theme.ObteLinColors

internal class MessageItem(
    val message: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // When the message is null nothing is emitted, so the item takes no space. Any non-null
        // text is shown in the success colour, whatever it reports.
        message.value?.let {
            Text(
                text = it,
                style = MaterialTheme.typography.bodyMedium,
                color = ObteLinColors.success,
            )
        }
    }
}
