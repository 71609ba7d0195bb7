/*
 * Builds the router services section inside a Column: a header, a hint, a button that launches
 * enableRouterApi, and one row per entry in services showing its name, port, on/off state and a
 * Switch. The button and every switch launch suspending helpers on the caller's scope and pass
 * along the shared MutableState holders, so those helpers can write results that this content then
 * shows. Rows are rebuilt from services.value on each composition, so replacing that list replaces
 * the rows.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterAddress
import com.obtelin.ticket.domain.model.RouterService
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinSpacing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.RouterConfigCardContent(
    scope: CoroutineScope,
    repo: RouterRepository,
    message: MutableState<String>,
    identity: MutableState<String>,
    services: MutableState<List<RouterService>>,
    error: MutableState<String?>,
    addresses: MutableState<List<RouterAddress>>,
) {
    JpSectionHeader(Strings.services)
    Text(
        Strings.enableApiHint,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Only this call receives message; the switch handler below gets no message holder.
    JpPrimaryButton(Strings.enableApi, onClick = { scope.launch { enableRouterApi(repo, message, scope, identity, services, error, addresses) } }, modifier = Modifier.padding(bottom = ObteLinSpacing.sm))

    // With an empty list a noData line stands in for the rows, while the enable button above stays
    // available.
    if (services.value.isEmpty()) {
        Text(Strings.noData, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    services.value.forEach { service ->
        Row(
            Modifier.fillMaxWidth().padding(vertical = ObteLinSpacing.xs),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(service.name, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold)
                Text(
                    "port ${service.port}${if (service.disabled) "  •  off" else "  •  on"}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // checked is derived from the service rather than held locally, so a tap only launches
            // toggleRouterService and the switch keeps its old position until services.value holds
            // an entry whose disabled flag has changed.
            Switch(
                checked = !service.disabled,
                onCheckedChange = { enabled ->
                    scope.launch { toggleRouterService(repo, service, enabled, scope, identity, services, error, addresses) }
                },
            )
        }
    }
}
