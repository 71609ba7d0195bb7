/*
 * Displays a remote access diagnosis as a column of lines: internet status, the public address and
 * DNS name when present, and a NAT classification. Text and colors are chosen directly from the
 * diagnosis fields, with no state or side effects.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.domain.model.RemoteAccessDiagnosis
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

@Composable
private fun ColumnScope.RemoteAccessDiagnosisContent(diagnosis: RemoteAccessDiagnosis) {
    JpSectionHeader(title = Strings.diagnoseRemote)
    // The single internetOk flag picks both the message and its success or error color.
    Text(
        text = if (diagnosis.internetOk) Strings.routerInternetOk else Strings.routerInternetDown,
        fontWeight = FontWeight.SemiBold,
        color = if (diagnosis.internetOk) ObteLinColors.success else ObteLinColors.error
    )
    // A blank publicAddress or dnsName skips its line entirely rather than showing an empty label.
    if (diagnosis.publicAddress.isNotBlank()) {
        Text(
            text = "${Strings.publicAddress}: ${diagnosis.publicAddress}",
            style = MaterialTheme.typography.bodyMedium
        )
    }
    if (diagnosis.dnsName.isNotBlank()) {
        Text(
            text = "${Strings.dnsNameLabel}: ${diagnosis.dnsName}",
            style = MaterialTheme.typography.bodyMedium
        )
    }
    // natKind is matched against exact lowercase strings, so a value like "CGNAT" or null-like
    // text falls through to natUnknown. Only an exact "cgnat" is drawn in the error color.
    Text(
        text = when (diagnosis.natKind) {
            "public" -> Strings.natPublic
            "private" -> Strings.natPrivate
            "cgnat" -> Strings.natCgnat
            else -> Strings.natUnknown
        },
        style = MaterialTheme.typography.bodySmall,
        color = if (diagnosis.natKind == "cgnat") ObteLinColors.error else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
