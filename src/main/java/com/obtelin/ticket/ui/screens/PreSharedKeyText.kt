/*
 * Shows the L2TP pre-shared key as one monospace line at 13 sp, after a French or English label
 * chosen by Strings.tr.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.ui.i18n.Strings

@Composable
internal fun PreSharedKeyText(l2: VpnService.L2tpServer) {
    val key = Strings.tr("Clé partagée : ", "Pre-shared key: ")
    val text = key + l2.secret
    androidx.compose.material3.Text(text, fontSize = 13.sp, fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace)
}
