/*
 * Renders one section heading in labelLarge typography, with 8 dp of padding above it to separate
 * it from the list item before. The text is shown exactly as passed in.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class DetailLabelItem(private val text: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            text,
            Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.labelLarge
        )
    }
}
