/*
 * Draws the search icon with a null content description, so accessibility services treat it as
 * decorative.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val SearchIconLambda: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null)
}
