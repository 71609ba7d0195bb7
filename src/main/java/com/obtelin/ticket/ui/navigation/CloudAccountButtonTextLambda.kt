/*
 * Button label content: a RowScope lambda emitting one Text holding Strings.cloudAccount, fitting
 * a Material 3 Button slot.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obtelin.ticket.ui.i18n.Strings

internal val CloudAccountButtonTextLambda: @Composable RowScope.() -> Unit = {
    Text(Strings.cloudAccount)
}
