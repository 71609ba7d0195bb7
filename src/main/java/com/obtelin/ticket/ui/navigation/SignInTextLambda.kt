/*
 * Renders the localized sign-in label as RowScope content, and invoke lets the object be called
 * wherever a row-scoped slot lambda is expected.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.i18n.Strings

/**
 * Label shown inside the sign-in text button.
 */

internal object SignInTextLambda {
@Composable
operator fun RowScope.invoke() {
                            Text(Strings.signIn)
}
}
