/*
 * Labels a voucher's toggle button with the opposite of its current state.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.obtelin.ticket.data.cloud.RoamingVoucher
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun RowScope.VoucherToggleLabel(v: RoamingVoucher) =
    Text(if (v.disabled) Strings.tr("Activer", "Enable") else Strings.tr("Bloquer", "Block"))
