/*
 * Fills a lazy list item with an empty-state message saying that no voucher expiry falls in the
 * period.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.components.JpEmptyState
import com.obtelin.ticket.ui.i18n.Strings

/**
 * JpEmptyState gets its title and body as the results of Strings.tr, each called with a
 * French/English pair.
 */
@Composable
internal fun LazyItemScope.EmptyExpiryState() =
    JpEmptyState(
        title = Strings.tr("Aucune expiration sur la période", "No expiry in this period"),
        body =
            Strings.tr(
                "Chaque jeton expiré ou effacé par le routeur apparaîtra ici, avec l'heure exacte.",
                "Each voucher expired or erased by the router will appear here.",
            ),
    )
