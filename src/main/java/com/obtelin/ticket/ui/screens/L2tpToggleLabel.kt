/*
 * Renders a toggle button label inside a RowScope: Enable for a disabled user, otherwise Cut, each
 * in French or English.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun RowScope.L2tpToggleLabel(user: VpnService.L2tpUser) {
    val label = if (user.disabled) Strings.tr("Activer", "Enable") else Strings.tr("Couper", "Cut")
    androidx.compose.material3.Text(label)
}
