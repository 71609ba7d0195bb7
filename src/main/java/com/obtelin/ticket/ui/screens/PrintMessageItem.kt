/*
 * Shows one status message line in the list, coloured by messageOk.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.ui.theme.ObteLinColors

internal class PrintMessageItem(
    private val msg: String,
    private val messageOk: MutableState<Boolean>,
) {
    /**
     * msg is fixed when the item is built, but messageOk is read during composition, so a change
     * to it recolours the text without rebuilding the item.
     */
    val content: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            msg,
            color = if (messageOk.value) ObteLinColors.success else ObteLinColors.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
