/*
 * Renders the repair action's label in Row content. Unlike the revoke label, it keeps the default
 * text color.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun RowScope.RepairLabel() =
    Text(Strings.tr("Réparer", "Repair"))
