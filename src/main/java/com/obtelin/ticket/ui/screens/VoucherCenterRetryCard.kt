/*
 * Shows an error card for an unreachable router, with the given detail text and a Retry button.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import com.obtelin.ticket.ui.components.JpActionCard
import com.obtelin.ticket.ui.components.JpTone
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun LazyItemScope.VoucherCenterRetryCard(detail: String, revision: MutableState<Int>) {
    // Writing through this delegate changes the caller's state, so the new value reaches every
    // reader of revision, not just this card.
    var revisionValue by revision
    // Bumping the revision makes the screen reload.
    JpActionCard(title = Strings.tr("Routeur injoignable", "Router unreachable"), body = detail, tone = JpTone.Bad, buttonText = Strings.tr("Réessayer", "Retry")) { revisionValue += 1 }
}
