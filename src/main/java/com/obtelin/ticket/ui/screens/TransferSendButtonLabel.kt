/*
 * The label of the transfer confirmation's send button.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obtelin.ticket.ui.i18n.Strings

internal val sendButtonLabel: @Composable RowScope.() -> Unit = { Text(Strings.tr("Envoyer la proposition", "Send offer")) }
