/*
 * Draws a given message in the theme's error colour as a child of a column.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obtelin.ticket.ui.theme.ObteLinColors

internal class NetworkMapScreenErrorText(private val text: String) {
    @Composable
    operator fun ColumnScope.invoke() {
                            // The ColumnScope receiver means this can only be invoked from inside
                            // a column body.
                            Text(text, color = ObteLinColors.error)
                        
    }
}
