/*
 * Renders an error message as one lazy-list item in the theme's error colour.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused", "MagicNumber", "DestructuringDeclarationWithTooManyEntries", "TooManyFunctions")
internal class AnalyticsScreenErrorText(
    private val text: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        // The text is fixed when the instance is built, so showing another message needs a new
        // instance.
        Text(text, color = MaterialTheme.colorScheme.error)
    }
}
