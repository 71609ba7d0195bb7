/*
 * Shows the revoke action's label in the theme's error color, so it stands apart from the neutral
 * labels.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * The RowScope receiver allows calls only from Row content; the wording goes to Strings.tr as a
 * French/English pair.
 */
@Composable
internal fun RowScope.RevokeLabel() =
    Text(
        Strings.tr("Révoquer", "Revoke"),
        color = ObteLinColors.Error,
    )
