/*
 * Wraps an error message in a JpCard with a faint error-coloured outline, used as one lazy-list
 * item. The message itself is drawn by NetworkMapScreenErrorText.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinColors

internal class NetworkMapScreenErrorCard(private val text: String) {
    @Composable
    operator fun LazyItemScope.invoke() {
                            JpCard(
                                border = BorderStroke(
                                    1.dp,
                                    ObteLinColors.error.copy(alpha = 0.4f)
                                )
                            ) {
                                // run makes the ErrorText the dispatch receiver, and the card
                                // content supplies the ColumnScope that its extension invoke
                                // needs.
                                NetworkMapScreenErrorText(text).run { invoke() }
                            }
                        
    }
}
