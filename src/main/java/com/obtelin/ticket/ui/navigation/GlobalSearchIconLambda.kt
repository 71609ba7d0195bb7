/*
 * Draws the search icon with Strings.globalSearch as its content description, so accessibility
 * services can announce it.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.obtelin.ticket.ui.i18n.Strings

internal val GlobalSearchIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Search, Strings.globalSearch)
}
