/*
 * RowScope content lambda that emits a single Text showing Strings.reports, suited to a button's
 * content slot.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obtelin.ticket.ui.i18n.Strings

internal val ReportsButtonTextLambda: @Composable RowScope.() -> Unit = {
    Text(Strings.reports)
}
