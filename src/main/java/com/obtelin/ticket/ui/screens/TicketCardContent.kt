/*
 * Renders one ticket as a card body: a top row holding the login QR code beside a text column with
 * credentials, plan, comment and status chips, then a row of action buttons. All data comes in
 * through parameters, and the screen's shared state (printer address, message text, data source,
 * refresh counter) arrives as MutableState holders that the print and refresh actions receive.
 * Export and print buttons always appear. The refresh button appears only when the source is
 * "LIVE".
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.prefs.AppPreferences
import com.obtelin.ticket.data.print.EscPosPrinterService
import com.obtelin.ticket.data.print.PdfTicketExporter
import com.obtelin.ticket.data.print.QrPayloadFactory
import com.obtelin.ticket.data.repository.TicketRepository
import com.obtelin.ticket.domain.model.Ticket
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import io.github.alexzhirkevich.qrose.rememberQrCodePainter

import zenrolia.composeapp.generated.resources.Res
import zenrolia.composeapp.generated.resources.ic_pin_ticket
import zenrolia.composeapp.generated.resources.ic_user_ticket

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.compose.resources.painterResource

/** Card body for one ticket: login QR code, credentials, status chips and the action buttons. */
@Composable
internal fun ColumnScope.TicketCardContent(
    ticket: Ticket,
    scope: CoroutineScope,
    exporter: PdfTicketExporter,
    prefs: AppPreferences,
    qrFactory: QrPayloadFactory,
    service: EscPosPrinterService,
    printerAddress: MutableState<String?>,
    message: MutableState<String?>,
    source: MutableState<String>,
    repository: TicketRepository,
    refreshRevision: MutableState<Int>,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm), verticalAlignment = Alignment.Top) {
        // The QR encodes the URL that qrFactory.loginUrl builds from prefs.hotspotDns and the
        // ticket.
        Image(
            rememberQrCodePainter(qrFactory.loginUrl(prefs.hotspotDns, ticket)),
            "QR",
            Modifier.size(80.dp),
        )
        // weight(1f) gives the text column all the width left after the 80 dp QR image and the sm
        // spacing.
        Column(Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon depends only on credentialType.isVoucherCode: voucher codes get the pin
                // icon, everything else gets the user icon.
                Image(
                    painterResource(
                        if (ticket.credentialType.isVoucherCode) Res.drawable.ic_pin_ticket
                        else Res.drawable.ic_user_ticket
                    ),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                )
                // Matching username and password are shown once, so "abc"/"abc" displays "abc".
                // Otherwise both are shown, so "abc"/"xyz" displays "abc / xyz".
                val credential = if (ticket.password == ticket.username) ticket.username
                else "${ticket.username} / ${ticket.password}"
                Text(
                    credential,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Text(
                ticket.planName,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A blank or whitespace-only comment adds no line, so the card does not get an empty
            // gap.
            val userComment = ticket.userComment()
            if (userComment.isNotBlank()) {
                Text(
                    userComment,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(Modifier.padding(top = ObteLinSpacing.xxs), horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xxs)) {
                // This chip always appears, and isUnused alone decides between available (Active)
                // and used (Neutral).
                val available = ticket.isUnused()
                JpStatusChip(
                    text = if (available) Strings.statusAvailable else Strings.statusUsed,
                    kind = if (available) JpStatusKind.Active else JpStatusKind.Neutral,
                )
                // The status is matched by its enum name string. INVALIDATED and EXPIRED add a
                // second chip, so an expired ticket shows two chips. Any other status adds
                // nothing.
                when (ticket.status.name) {
                    "INVALIDATED" -> JpStatusChip(Strings.statusInvalidated, kind = JpStatusKind.Neutral)
                    "EXPIRED" -> JpStatusChip(Strings.statusExpired, kind = JpStatusKind.Error)
                    else -> Unit
                }
            }
        }
    }
    Row(
        modifier = Modifier.padding(top = ObteLinSpacing.xs),
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        // Keying on exporter and ticket reuses one action object across recompositions and
        // rebuilds it when either changes. It is passed straight as onClick, so it serves as the
        // click lambda.
        val exportAction = remember(exporter, ticket) {
            ShareTicketAction(exporter, ticket)
        }
        OutlinedButton(
            onClick = exportAction,
            shape = MaterialTheme.shapes.medium,
        ) { Text(Strings.exportAction) }
        // The printerAddress and message holders are handed over as state objects rather than read
        // values, and they are not among the remember keys.
        val printTicket = remember(scope, service, ticket, prefs) {
            PrintTicketAction(scope, printerAddress, service, ticket, prefs, message)
        }
        // Printing is disabled until a printer address is set, meaning its value is non-null.
        OutlinedButton(
            onClick = printTicket,
            enabled = printerAddress.value != null,
            shape = MaterialTheme.shapes.medium,
        ) { Text(Strings.printAction) }
        // The source is compared with the exact string "LIVE". Any other value hides the refresh
        // button entirely.
        if (source.value == "LIVE") {
            // The action receives refreshRevision and message as state holders, the same way the
            // print action does.
            val refreshTicket = remember(scope, repository, ticket) {
                RefreshTicketAction(scope, repository, ticket, refreshRevision, message)
            }
            OutlinedButton(
                onClick = refreshTicket,
                shape = MaterialTheme.shapes.medium,
            ) { Text(Strings.refreshAction) }
        }
    }
}
