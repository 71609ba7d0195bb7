/*
 * Loads CAPsMAN state from CapsmanService and RouterRepository into remembered Compose state
 * holders, then renders a lazy list from them. The local reload() fills status, AP, client and
 * bridge lists, and LaunchedEffect calls it once when the screen first enters composition. Child
 * composables receive the same MutableState objects, the service, the repository and a coroutine
 * scope, so values they write show up here on the next recomposition. Until loading ends and a
 * status exists, only the header, the loading indicator and any banner are shown.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.wifi.CapsmanService
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import org.koin.compose.koinInject

@Composable
fun CapsmanHubScreen() {
    val service: CapsmanService = koinInject()
    val repo: RouterRepository = koinInject()
    // The scope is tied to this composition and passed to the header, actions and toggle, the
    // children that take the service.
    val crud = rememberCoroutineScope()

    val status = remember { mutableStateOf<CapsmanService.Status?>(null) }
    val aps = remember { mutableStateOf<List<CapsmanService.Ap>>(emptyList()) }
    val clients = remember { mutableStateOf<List<CapsmanService.Client>>(emptyList()) }
    val bridges = remember { mutableStateOf<List<String>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    // The Boolean is handed to CapsmanBanner as its ok flag and the String as its text; null means
    // no banner item is emitted.
    val banner = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val ssidNew = remember { mutableStateOf("") }
    val ssidHint = remember { mutableStateOf("") }
    val bridge = remember { mutableStateOf("") }

    // Sets loading to true before any call and back to false after the last, so the body sections
    // stay hidden for the whole refresh.
    suspend fun reload() {
        loading.value = true
        val s = service.status()
        status.value = s
        // Seeds the SSID field only while it is blank, so text already in it survives later
        // reloads; with a blank status SSID and no active router it stays empty.
        if (ssidNew.value.isBlank()) {
            ssidNew.value = s.ssid.ifBlank { repo.activeRouter?.name ?: "" }
        }
        // AP and client queries need the flavor from the status call, so status must be fetched
        // first.
        aps.value = service.aps(s.flavor)
        clients.value = service.clients(s.flavor)
        // A failed table read yields an empty list, and rows without a name entry are dropped.
        val rows = repo.listTable("/interface/bridge").getOrDefault(emptyList())
        bridges.value = rows.mapNotNull { it["name"] }
        // Prefer the app's own bridge, otherwise fall back to the first one found
        if (bridge.value.isBlank()) bridge.value = bridges.value.firstOrNull { it == "bridge-jpc" } ?: bridges.value.firstOrNull().orEmpty()
        loading.value = false
    }
    LaunchedEffect(Unit) {
        reload()
    }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
    ) {
        item {
            with(CapsmanHubHeaderItem(
                crud,
                service,
                repo,
                loading,
                status,
                ssidNew,
                aps,
                clients,
                bridges,
                bridge)) { Content() }
        }
        item { with(CapsmanLoadingItem(loading)) { Content() } }
        banner.value?.let { (ok, text) ->
            item { with(CapsmanStatusBadge(text, ok)) { Content() } }
        }

        val cur = status.value
        when {
            // Renders nothing below the banner while refreshing or before the first status
            // arrives.
            loading.value || cur == null -> {}
            cur.flavor == CapsmanService.Flavor.NONE -> {
                item { CapsmanNoFlavorNotice() }
            }
            else -> {
                item { JpCard { with(CapsmanStatusCard(cur, aps, clients)) { Content() } } }
                item { CapsmanDivider() }
                item { CapsmanSsidEditor(ssidNew, ssidHint, bridges, bridge) }
                item {
                    with(EnableCapsmanButtonContent(
                        cur,
                        crud,
                        service,
                        repo,
                        bridge,
                        ssidNew,
                        ssidHint,
                        banner,
                        loading,
                        status,
                        aps,
                        clients,
                        bridges)) { invoke() }
                }
                // The toggle item appears only when the status reports CAPsMAN as enabled.
                if (cur.enabled) {
                    item {
                        with(DisableCapsmanButtonContent(
                            crud,
                            service,
                            cur,
                            repo,
                            loading,
                            status,
                            ssidNew,
                            aps,
                            clients,
                            bridges,
                            bridge)) { invoke() }
                    }
                }
                item { CapsmanHubAccessPointsHeader(aps)() }
                if (aps.value.isEmpty()) {
                    item { CapsmanNoApsNotice() }
                }
                items(aps.value.size, key = { i -> aps.value[i].let { "a${it.name}${it.address}" } },
                    itemContent = CapsmanHubApItem(aps.value, clients))
            }
        }
    }
}
