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
import androidx.compose.foundation.layout.Column
import com.obtelin.ticket.data.cloud.CloudSession
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpReachPill
import com.obtelin.ticket.ui.components.JpStatusChip
import com.obtelin.ticket.ui.components.JpStatusKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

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

/*
 * Draws one router's entry from its RouterConfig and the latest probe result, and turns button
 * taps into repository calls and caller-supplied callbacks. Most buttons first make this router
 * active in the repository and only then run their action. The set-active path also writes into
 * MutableState holders owned by the caller. It then starts probeRouters with the caller's scope
 * and mutex, so the probing flag, checked count, error and reachability map are shared with the
 * rest of the screen.
 */
// Card body for one router in the fleet list: header with status chip, reachability
// pills and the action buttons.
@Composable
internal fun ColumnScope.RouterCardContent(
    up: Boolean?,
    config: RouterConfig,
    reachability: RouterReachability?,
    isActive: Boolean,
    repository: RouterRepository,
    scope: CoroutineScope,
    probeMutex: Mutex,
    session: CloudSession,
    onOpenDashboard: () -> Unit,
    routers: MutableState<List<RouterConfig>>,
    activeId: MutableState<String?>,
    probing: MutableState<Boolean>,
    checked: MutableState<Int>,
    error: MutableState<String?>,
    reachable: MutableState<Map<String, RouterReachability>>,
    onOpenRemote: () -> Unit,
    share: ShareHelper,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all leftover width, so the status chip on the right
        // keeps its natural size.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                config.displayLabel(),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // The remote-mode label is appended only when config.useRemote is set, after a spaced
            // bullet separator.
            Text(
                config.displayApiEndpoint() +
                    (if (config.useRemote) "  \u2022  " + Strings.remoteMode else ""),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The VPN line appears only when vpnEndpoint for the API protocol returns non-null.
            config.vpnEndpoint(RouterProtocol.API)?.let { vpn ->
                Text(
                    Strings.remoteVpnLink + ": " + vpn,
                    color = ObteLinColors.Cyan,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The guard checks the raw fields. Inside, blank parts become null and listOfNotNull
            // drops them. With only a serial, the line is just the serial label and number with no
            // bullet; with both parts, they are joined by a bullet.
            if (config.identityName.isNotBlank() || config.serialNumber.isNotBlank()) {
                Text(
                    listOfNotNull(
                        config.displayIdentity().ifBlank { null },
                        config.serialNumber.ifBlank { null }?.let { "${Strings.routerSerial} $it" }
                    ).joinToString("  \u2022  "),
                    color = ObteLinColors.TextMuted,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // up has three states. Null means no probe answer yet and shows a neutral ellipsis chip
        // instead of online or offline.
        when (up) {
            true -> JpStatusChip(Strings.online, kind = JpStatusKind.Active)
            false -> JpStatusChip(Strings.offline, kind = JpStatusKind.Error)
            null -> JpStatusChip("\u2026", kind = JpStatusKind.Neutral)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.md)) {
        // A null reachability shows the local pill as not reachable, the same as a failed probe.
        JpReachPill(Strings.localReachable, reachability != null && reachability.local)
        // && binds tighter than ||. The remote pill therefore appears when the probe reported
        // hasRemote, or whenever the config has public access. In the second case it shows false
        // until a probe result exists.
        if (reachability != null && reachability.hasRemote || config.hasPublicAccess()) {
            JpReachPill(Strings.remoteReachable, reachability != null && reachability.remote)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        // A router that is not active gets a set-active button; the active one shows a static chip
        // in its place.
        if (!isActive) {
            // The steps run in order: save the active id, copy it into activeId, and reload the
            // list from the repository. The probe then runs on the freshly reloaded routers.value,
            // not the list this card was built from.
            OutlinedButton(
                onClick = {
                    repository.setActive(config.id)
                    activeId.value = config.id
                    routers.value = repository.all()
                    probeRouters(scope, probeMutex, session, repository, routers.value, probing, checked, error, reachable)
                },
                modifier = Modifier.weight(1f),
                shape = MaterialTheme.shapes.medium
            ) {
                Text(Strings.setActive)
            }
        } else {
            JpStatusChip(Strings.activeLabel, kind = JpStatusKind.Completed)
        }
        // setActive runs before onOpenDashboard, so the repository's active router is this one
        // when the callback fires. Here activeId and routers are left as they are.
        OutlinedButton(
            onClick = {
                repository.setActive(config.id)
                onOpenDashboard()
            },
            modifier = Modifier.weight(1f),
            shape = MaterialTheme.shapes.medium
        ) {
            Text(Strings.openDashboard)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs)) {
        // As with the dashboard button, this router becomes active in the repository before
        // onOpenRemote runs.
        OutlinedButton(
            onClick = {
                repository.setActive(config.id)
                onOpenRemote()
            },
            modifier = Modifier.weight(1f),
            shape = MaterialTheme.shapes.medium
        ) {
            Text(Strings.openRemote)
        }
        // Sharing passes the whole config to ShareHelper and leaves the active router unchanged.
        OutlinedButton(
            onClick = { share.shareRouter(config) },
            modifier = Modifier.weight(1f),
            shape = MaterialTheme.shapes.medium
        ) {
            Text(Strings.share)
        }
    }
}
