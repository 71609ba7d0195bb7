/*
 * Picks the button text from the shared removing flag, so the in-progress wording shows from the
 * click until removeRouterJob clears the flag, always in the error colour.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

/** Libellé « Retirer » / « Retrait… » (drapeau de progression). */
@Composable
internal fun RowScope.RemoveRouterButtonLabel(removing: androidx.compose.runtime.MutableState<Boolean>) {
    Text(
        if (removing.value) Strings.tr("Retrait…", "Removing…") else Strings.tr("Retirer", "Remove"),
        color = ObteLinColors.error
    )
}
