/*
 * Shows an ellipsis as the button label while a connectivity test runs, and the translated word
 * "Test" otherwise.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obtelin.ticket.ui.i18n.Strings

@Composable
private fun RowScope.TestButtonLabel(testingInternet: Boolean) {
    Text(
        when {
            testingInternet -> "…"
            else -> Strings.tr("Tester", "Test")
        },
    )
}
