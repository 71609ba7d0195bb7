/*
 * Shows the active router's web pages in an embedded web view, with an address bar, back, forward,
 * stop and reload buttons, a menu, and a row of shortcut chips. The typed text and the URL being
 * loaded are separate pieces of state. Submitting the bar, a menu item or a chip all go through
 * open(), which sets both of them. Page callbacks from the view report the actual URL and load
 * progress, and bump a counter that makes the back and forward buttons recompute. normalize turns
 * typed text into a loadable URL, and webfigUrl builds router URLs from the repository's active
 * router.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.domain.model.AccessPath
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.managementEndpoint
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.ExternalBrowserNotice
import com.obtelin.ticket.ui.components.urlEncode
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import com.obtelin.ticket.ui.util.PlatformBackHandler
import com.obtelin.ticket.ui.web.UrlWebView
import com.obtelin.ticket.ui.web.rememberWebViewState

import org.koin.compose.koinInject

/**
 * The router's web front-end inside the app: an editable address bar,
 * back / forward, reload / stop, a menu and shortcut chips for the active
 * router's pages.
 *
 * Landing page: [initialUrl] when it was given for the router that is still
 * active, otherwise the router's webfig. Submitting the bar loads what was
 * typed (search terms go to Google).
 */
@Composable
fun BrowserScreen(initialUrl: String? = null) {
    val repository: RouterRepository = koinInject()
    val share: ShareHelper = koinInject()
    val web = rememberWebViewState()
    val focus = LocalFocusManager.current
    // What the bar shows, and what the view loads: kept apart while typing.
    var address by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    // Nothing is loaded at first; the LaunchedEffect below replaces this with the real start page
    // on the first composition.
    var loadUrl by remember { mutableStateOf("about:blank") }
    // The URL last reported by the view's onPage callback. It stays blank until the first page
    // loads, and the bar falls back to address while it is blank.
    var currentUrl by remember { mutableStateOf("") }
    // Starts at 100 so the screen does not show as loading before the view reports any progress.
    var progress by remember { mutableStateOf(100) }
    var menuOpen by remember { mutableStateOf(false) }
    // Bumped on every navigation, so the buttons re-read the history state.
    var navTick by remember { mutableStateOf(0) }
    // A link to hand to the system browser, offered in a notice above the page.
    var externalUrl: String? by remember { mutableStateOf(null) }
    // The router that was active when the screen was first shown.
    val initialSiteId = remember { repository.activeRouter?.id }
    // Read again on every recomposition, so switching the active router changes this key and
    // restarts the start-page effect below.
    val routerId = repository.activeRouter?.id

    // The single way to navigate on purpose. It sets both the loaded URL and the bar text, then
    // ends editing so later page callbacks can update the bar again.
    fun open(link: String) {
        loadUrl = link
        address = link
        editing = false
        focus.clearFocus()
    }

    LaunchedEffect(routerId, initialUrl) {
        // initialUrl is used only while the remembered router is still active. After a switch, the
        // new router's webfig page is loaded instead. If no webfig URL can be built, the bar is
        // left empty and about:blank is loaded.
        val start = initialUrl?.takeIf { repository.activeRouter?.id == initialSiteId } ?: webfigUrl(repository)
        address = start.orEmpty()
        loadUrl = start ?: "about:blank"
    }
    // This is always true, but reading navTick here makes canBack and canForward recompute each
    // time navTick changes, so web.canGoBack and web.canGoForward are read again after each
    // navigation.
    val historyAvailable = navTick >= 0
    val canBack = historyAvailable && web.canGoBack
    val canForward = historyAvailable && web.canGoForward
    // canBack is passed as the enabled flag, so the back gesture goes to the page history only
    // when there is history to go back to.
    PlatformBackHandler(canBack) { web.goBack(); navTick++ }
    // Progress from 0 to 99 counts as loading. Any other value, such as the starting 100, counts
    // as idle.
    val loading = progress in 0..99
    // This depends only on the reported URL, so an empty bar or a plain http page shows the
    // warning icon.
    val secure = currentUrl.startsWith("https://")
    Column(Modifier.fillMaxSize()) {
        Surface(color = MaterialTheme.colorScheme.surface, tonalElevation = 2.dp) {
            Column(Modifier.padding(horizontal = ObteLinSpacing.xs, vertical = ObteLinSpacing.xxs)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { web.goBack(); navTick++ }, enabled = canBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = Strings.back)
                    }
                    IconButton(onClick = { web.goForward(); navTick++ }, enabled = canForward) {
                        Icon(Icons.Default.ArrowForward, contentDescription = Strings.tr("Suivant", "Forward"))
                    }
                    OutlinedTextField(
                        // While viewing, the scheme and trailing slash are
                        // dropped; local relay pages get a friendlier label.
                        value = if (editing) address else currentUrl.ifBlank { address }.let { raw ->
                            if (raw.startsWith("http://127.0.0.1:")) {
                                Strings.tr("Équipement · relais ObteLin ", "Device · ObteLin relay ") +
                                    "/" + raw.substringAfter('/', "").substringAfter('/').substringAfter('/')
                            } else raw
                        }
                            .removePrefix("https://").removePrefix("http://").trimEnd('/'),
                        onValueChange = { address = it; editing = true },
                        modifier = Modifier.weight(1f).onFocusChanged {
                            // Editing starts from the full URL, not the shortened label; leaving the
                            // bar untouched follows the page again.
                            if (it.isFocused && !editing) { address = currentUrl.ifBlank { address }; editing = true }
                            else if (!it.isFocused && editing && address == currentUrl) editing = false
                        },
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium,
                        placeholder = { Text(Strings.tr("Adresse ou recherche", "Address or search")) },
                        leadingIcon = {
                            Icon(
                                if (secure) Icons.Default.Lock else Icons.Default.Warning,
                                contentDescription = null,
                                // Lock for https pages, warning for anything else.
                                tint = if (secure) ObteLinColors.success else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { open(normalize(address)) }),
                        shape = MaterialTheme.shapes.extraLarge,
                    )
                    // The same button stops the page while it is loading and reloads it when idle.
                    IconButton(onClick = { if (loading) web.stopLoading() else web.reload() }) {
                        Icon(if (loading) Icons.Default.Close else Icons.Default.Refresh,
                            contentDescription = if (loading) Strings.tr("Arrêter", "Stop") else Strings.refresh)
                    }
                    Box {
                        IconButton(onClick = { menuOpen = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = Strings.edit)
                        }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text("webfig") },
                                leadingIcon = { Icon(Icons.Default.Home, null) },
                                onClick = { menuOpen = false; webfigUrl(repository)?.let { open(it) } },
                            )
                            DropdownMenuItem(
                                text = { Text(Strings.tr("Page ouverte dans le navigateur", "Open page in browser")) },
                                onClick = { menuOpen = false; externalUrl = (currentUrl.ifBlank { address }).takeIf { it.isNotBlank() && it != "about:blank" }?.let(::normalize) },
                            )
                            DropdownMenuItem(
                                text = { Text(Strings.tr("Copier l'adresse", "Copy address")) },
                                onClick = { menuOpen = false; share.copyToClipboard(currentUrl.ifBlank { address }) },
                            )
                        }
                    }
                }
                // Shortcuts to the active router's pages.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.xs),
                ) {
                    val router = repository.activeRouter
                    // The LAN and VPN chips appear only when an endpoint exists for that access
                    // path. With no active router, both are absent.
                    webfigUrl(repository, AccessPath.LAN)?.let { link ->
                        AssistChip(onClick = { open(link) }, label = { Text("LAN") })
                    }
                    webfigUrl(repository, AccessPath.VPN)?.let { link ->
                        AssistChip(onClick = { open(link) }, label = { Text("VPN") })
                    }
                    // These two chips need a router object to build service URLs, so they are
                    // hidden when no router is active.
                    if (router != null) {
                        AssistChip(
                            onClick = { open(router.serviceUrl("/graphs/")) },
                            label = { Text(Strings.tr("Graphiques", "Graphs")) },
                        )
                        AssistChip(
                            onClick = { open(router.serviceUrl("/")) },
                            label = { Text(Strings.tr("Accueil", "Home")) },
                        )
                    }
                }
            }
        }
        // Thin progress line under the bar.
        Box(Modifier.fillMaxWidth().height(3.dp).background(MaterialTheme.colorScheme.surface)) {
            if (loading) {
                LinearProgressIndicator(
                    progress = { progress.coerceAtLeast(5) / 100f }, // 5% floor
                    modifier = Modifier.fillMaxSize(),
                    color = ObteLinColors.signal,
                )
            }
        }
        // Offer the system browser for the chosen link.
        externalUrl?.let { link ->
            ExternalBrowserNotice(link, onClose = { externalUrl = null })
        }
        // Every page report updates the shown URL and bumps navTick. The bar text is overwritten
        // only when the user is not editing, so text typed during a load is kept until open() is
        // called.
        UrlWebView(
            url = loadUrl,
            state = web,
            onPage = { link -> currentUrl = link; if (!editing) address = link; navTick++ },
            onProgress = { progress = it },
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/** Turn what is in the bar into something loadable. */
private fun normalize(entry: String): String {
    val clean = entry.trim()
    // The order of these checks matters. Explicit schemes are kept first, then anything that does
    // not look like a host becomes a search, and the rest gets http prepended.
    return when {
        clean.startsWith("http://") || clean.startsWith("https://") || clean.startsWith("about:") -> clean
        clean.contains(' ') || !(clean.contains('.') || clean.contains(':')) ->
            "https://www.google.com/search?q=${urlEncode(clean)}"
        else -> "http://$clean"
    }
}

/** The router's own web page, with the shell's management routing applied. */
private fun webfigUrl(repository: RouterRepository, path: AccessPath = AccessPath.AUTO): String? {
    // With no active router there is nothing to build, so the callers hide the chips, skip the
    // menu action, or load about:blank.
    val router = repository.activeRouter ?: return null
    // The endpoint lookup can also return null for the given access path. The router's useTls flag
    // decides the scheme of the built URL.
    return managementEndpoint(router, RouterProtocol.WEBFIG, path)?.webfigUrl(router.useTls)
}
