/*
 * Shows three count tiles side by side, built from the expiry journal entries and the upcoming
 * voucher checks that the caller passes in. Each tile gets weight 1, so they split the row width
 * evenly.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.obtelin.ticket.data.expiry.ExpiryJournal
import com.obtelin.ticket.data.expiry.VoucherCheck
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

internal class StatTilesItem(
    private val expired: List<ExpiryJournal.Entry>,
    private val removed: List<ExpiryJournal.Entry>,
    private val soon: List<Pair<VoucherCheck, Long>>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm)) {
            // Counts distinct names rather than entries, so a journal holding entries named A, A
            // and B shows 2. The erased tile below follows the same rule.
            StatTile(
                Modifier.weight(1f),
                Strings.tr("Expirés", "Expired"),
                expired.map { it.name }.distinct().size,
                ObteLinColors.amber
            )
            StatTile(
                Modifier.weight(1f),
                Strings.tr("Effacés", "Erased"),
                removed.map { it.name }.distinct().size,
                ObteLinColors.error
            )
            // Counts every pair as given, with no de-duplication, unlike the two journal tiles.
            StatTile(
                Modifier.weight(1f),
                Strings.tr("Dans 24 h", "Next 24 h"),
                soon.size,
                ObteLinColors.cyan
            )
        }
    }
}
