/*
 * Builds the composable row for one router port in a lazy list. It picks the colour and
 * description from whether the port is the WAN port, portal-free or on the status's hotspot
 * bridge. The port's buttons go to PortActions with the shared scope, service and state holders,
 * including the port awaiting confirmation.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.obtelin.ticket.data.hotspot.BypassService
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors

import kotlinx.coroutines.CoroutineScope

/**
 * Only a non-blank comment is appended to the title, so ether3 with comment Salle shows as ether3
 * · Salle.
 */
fun bypassPortItem(
    items: List<BypassService.Port>,
    st: BypassService.Status,
    scope: CoroutineScope,
    svc: BypassService,
    busy: MutableState<String?>,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    status: MutableState<BypassService.Status?>,
    confirmPort: MutableState<BypassService.Port?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val p = items[index]
    // WAN ports are always muted; otherwise portal-free, hotspot and other bridges differ in colour.
    val accent = when {
        p.isWan -> ObteLinColors.textMuted
        p.free -> ObteLinColors.success
        p.bridge == st.hotspotBridge -> ObteLinColors.cyan
        else -> ObteLinColors.textMuted
    }
    DeviceRow(
        title = p.name + (p.comment.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
        subtitle = (when {
            // Checks run in the same order as the accent, so a WAN port that is also free is
            // described as the Internet port.
            p.isWan -> Strings.tr("Port Internet", "Internet port")
            p.free -> Strings.tr("Sans portail (réseau jpc-libre)", "Portal-free")
            p.bridge == st.hotspotBridge -> Strings.tr("Hotspot (portail)", "Hotspot (portal)")
            // Only bridges other than the hotspot one reach this branch, and a null bridge is
            // shown as not bridged.
            p.bridge != null -> Strings.tr("Pont ${p.bridge}", "Bridge ${p.bridge}")
            else -> Strings.tr("Hors pont", "Not bridged")
        }) + if (p.running) Strings.tr(" · câble branché", " · linked") else "",
        accent = accent,
        actions = {
            BypassPortActions(
                p = p,
                scope = scope,
                svc = svc,
                busy = busy,
                message = message,
                loading = loading,
                status = status,
                confirmPort = confirmPort,
            )
        },
    )
}
