/*
 * Draws one protocol entry as a Compose row, with the title, one or two reachability chips and a
 * subtitle on the left and one or two outlined buttons stacked on the right. The caller owns all
 * state: the row only reads the nullable ProtocolStatus values and passes clicks to the given
 * lambdas.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

// One row of the protocol list: a name with its status chips and
// subtitle on the left, and the action buttons on the right.
@Composable
private fun ProtocolRow(
    title: String,
    subtitle: String,
    status: ProtocolStatus?,
    primaryLabel: String,
    onPrimaryClick: () -> Unit,
    secondaryStatus: ProtocolStatus? = null,
    secondaryLabel: String? = null,
    onSecondaryClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = ObteLinSpacing.xxs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width the buttons leave, so a long subtitle
        // wraps instead of pushing the buttons out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null status shows a neutral dash chip, so the first chip is always present;
                // otherwise the reachable flag picks the Active or Error chip.
                when {
                    status == null -> JpStatusChip(label = "—", kind = JpStatusKind.Neutral)
                    status.reachable -> JpStatusChip(label = Strings.reachable, kind = JpStatusKind.Active)
                    else -> JpStatusChip(label = Strings.unreachable, kind = JpStatusKind.Error)
                }
                // The second chip appears only when secondaryStatus is given and has no neutral
                // state; the globe prefix sets it apart from the first chip.
                if (secondaryStatus != null) {
                    JpStatusChip(
                        label = "🌐 " + if (secondaryStatus.reachable) Strings.reachable else Strings.unreachable,
                        kind = if (secondaryStatus.reachable) JpStatusKind.Active else JpStatusKind.Error,
                    )
                }
            }
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Alignment.End keeps both buttons flush right when their labels differ in width.
        Column(
            verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.xxs),
            horizontalAlignment = Alignment.End,
        ) {
            OutlinedButton(onClick = onPrimaryClick, shape = MaterialTheme.shapes.medium) {
                Text(primaryLabel)
            }
            // The second button needs both a label and a handler, so passing only one of them
            // hides it.
            if (secondaryLabel != null && onSecondaryClick != null) {
                OutlinedButton(onClick = onSecondaryClick, shape = MaterialTheme.shapes.medium) {
                    Text(secondaryLabel)
                }
            }
        }
    }
}
