/*
 * Renders the router info card's content inside a column: a header row with icon and title, then
 * either an empty state or a list of detail rows. Each field is taken from the live system
 * snapshot in `resource` or from the saved `activeRouter` config. Because both are `MutableState`
 * values read during composition, the card recomposes when either changes. Both branches end in a
 * button that calls the same `onOpenRouters` callback.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.SystemResource
import com.obtelin.ticket.ui.components.RouterModelImage
import com.obtelin.ticket.ui.components.hasRouterModelPhoto
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import zenrolia.composeapp.generated.resources.Res
import zenrolia.composeapp.generated.resources.ic_router
import org.jetbrains.compose.resources.painterResource

/** Router / device info card. */
@Composable
internal fun ColumnScope.RouterCardContent(
    resource: MutableState<SystemResource?>,
    activeRouter: MutableState<RouterConfig?>,
    onOpenRouters: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            painter = painterResource(Res.drawable.ic_router),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = ObteLinColors.magentaBright,
        )
        Text(
            Strings.routerInfo,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // Blank strings become null here, so a blank board name counts as missing and gets the dash
    // placeholder.
    val routerModel = resource.value?.boardName?.takeIf { it.isNotBlank() }
    // The identity reported by the device wins; the saved router name is used only when that is
    // null or blank, e.g. identity "" and name "Office" gives "Office".
    val routerIdentity = resource.value?.identity?.takeIf { it.isNotBlank() }
        ?: activeRouter.value?.name?.takeIf { it.isNotBlank() }
    // A version "7.14" is shown as "RouterOS 7.14"; a missing or blank version stays null rather
    // than becoming a bare prefix.
    val routerVersion = resource.value?.version?.takeIf { it.isNotBlank() }?.let { "RouterOS $it" }
    val routerHost = activeRouter.value?.displayApiEndpoint()?.takeIf { it.isNotBlank() }
    val routerVpn = activeRouter.value?.vpnEndpoint(RouterProtocol.API)
    // The VPN endpoint is left out of this check, so a router with only a VPN endpoint still gets
    // the empty state.
    val hasProfile = routerModel != null || routerIdentity != null || routerVersion != null || routerHost != null

    // When no profile field is known, the card shows only the no-router message and a button
    // leading to the routers screen.
    if (!hasProfile) {
        Text(
            Strings.noRouter,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedButton(onClick = onOpenRouters, content = { routersButtonLabelEmpty() })
    } else {
        // The photo row appears only when `hasRouterModelPhoto` accepts the model; otherwise the
        // card goes straight to the text rows.
        if (hasRouterModelPhoto(routerModel)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                RouterModelImage(
                    boardName = routerModel,
                    modifier = Modifier.padding(vertical = ObteLinSpacing.xs),
                    maxHeight = 96.dp,
                )
            }
        }
        // Model, identity and version rows are always present with a dash when unknown, while host
        // and VPN rows below are dropped when absent.
        InfoRow(Strings.model, routerModel ?: "—")
        InfoRow(Strings.identity, routerIdentity ?: "—")
        InfoRow(Strings.osVersion, routerVersion ?: "—")
        if (routerHost != null) InfoRow(Strings.host, routerHost)
        // The VPN row is skipped when its text equals the host, so the same endpoint is never
        // listed twice.
        if (routerVpn != null && routerVpn != routerHost) {
            InfoRow(Strings.remoteVpnLink, routerVpn)
        }
        OutlinedButton(
            onClick = onOpenRouters,
            modifier = Modifier.padding(top = ObteLinSpacing.xs),
            content = { routersButtonLabel() },
        )
    }
}
