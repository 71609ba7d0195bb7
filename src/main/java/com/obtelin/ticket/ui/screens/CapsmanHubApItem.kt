/*
 * Builds the lazy-list row for one access point, chosen by index. The row shows a status dot, the
 * access point's name and details, and how many clients belong to it. clients.value is read inside
 * the row, so a change to that shared state recomposes the row.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.wifi.CapsmanService.Ap
import com.obtelin.ticket.data.wifi.CapsmanService.Client
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

/**
 * items is fixed when this lambda is built, but clients is read on every composition. So client
 * counts refresh while the access-point list does not, and index must stay within items.
 */
fun CapsmanHubApItem(items: List<Ap>, clients: MutableState<List<Client>>): @Composable LazyItemScope.(Int) -> Unit =
    { index ->
        val ap = items[index]
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(MaterialTheme.colorScheme.surface)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The dot uses the success colour when state contains "run" or "ok" ignoring case, for
            // example "Running" or "OK". Any other state, including an empty one, gets amber.
            Box(
                Modifier.size(10.dp).clip(
                    CircleShape
                ).background(if (ap.state.contains("run", true) || ap.state.contains("ok", true)) ObteLinColors.success else ObteLinColors.amber)
            )
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                // Shows name when identity is empty or only whitespace.
                Text(ap.identity.ifBlank { ap.name }, fontWeight = FontWeight.SemiBold)
                // Blank fields are dropped before joining, so with only address and radioMac set
                // the line reads "address · radioMac" with no stray separators.
                Text(
                    listOf(ap.address, ap.state, ap.radioMac).filter { it.isNotBlank() }.joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // A client belongs to this AP when its AP field mentions the AP's name or identity
            val n = clients.value.count {
                // Identity is matched only when it is not blank, because contains("") is true for
                // every string and would count every client.
                it.ap.contains(ap.name) || (ap.identity.isNotBlank() && it.ap.contains(ap.identity))
            }
            // n is zero when no client matches; the English text passed here is empty.
            Text(Strings.tr("$n client(s)", ""), style = MaterialTheme.typography.labelMedium)
        }
    }
