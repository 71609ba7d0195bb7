/*
 * Security and VPN of the active router, in three tabs: the shield (audit score and findings,
 * hardening options applied under a self-removing rollback that the user then confirms, removal of
 * the rules), the blocked addresses (manual block and unblock), and the company VPN (WireGuard
 * server and client accesses, L2TP/IPsec server and users, removal). Every router change goes
 * through act, which runs one action at a time, shows its message and then reloads the audit, the
 * blocked list, the VPN status and the WAN reach. A created access (WireGuard config with its QR
 * code, or L2TP credentials) opens a sheet to share it.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.data.security.NetworkSecurityService
import com.obtelin.ticket.data.security.VpnService
import com.obtelin.ticket.data.security.routerOps
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpPrimaryButton
import com.obtelin.ticket.ui.components.JpPulseDot
import com.obtelin.ticket.ui.components.JpScreenHeader
import com.obtelin.ticket.ui.i18n.Strings.tr
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import io.github.alexzhirkevich.qrose.rememberQrCodePainter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** An access just created, to hand to its user. */
internal sealed interface VpnAccess {
    /** A WireGuard client: its .conf text (also shown as a QR code). */
    data class Wg(val name: String, val config: String) : VpnAccess

    /** An L2TP/IPsec user with the server's address and pre-shared key. */
    data class L2tp(val user: String, val password: String, val endpoint: String, val secret: String) : VpnAccess
}

/** The shield service on the repository's router operations. */
internal fun sec(repo: RouterRepository) = NetworkSecurityService(routerOps(repo))

/** The VPN service on the repository's router operations. */
internal fun securityVpnScreenVpn(repo: RouterRepository) = VpnService(routerOps(repo))

/**
 * Runs [block] unless another action is running: its text (after [label], when one is given)
 * becomes a success message, a failure its error message; then everything is read again.
 */
internal fun act(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<Pair<String, Boolean>?>,
    repo: RouterRepository,
    audit: MutableState<NetworkSecurityService.Audit?>,
    blocked: MutableState<List<NetworkSecurityService.BlockedIp>>,
    status: MutableState<VpnService.Status?>,
    reach: MutableState<VpnService.Reach?>,
    label: String,
    block: suspend () -> String,
) {
    // The check and the flag are set on the calling thread before anything is launched, so a
    // second tap before the first action ends returns here without running.
    if (busy.value) return
    busy.value = true
    // Clears the previous banner so the old result is not shown while the new action runs.
    msg.value = null
    scope.launch {
        // On success the returned text becomes a green banner, prefixed with a non-blank label, so
        // "L2TP" and "created" give "L2TP : created"; on failure the exception's message, or "?",
        // becomes a red banner. The Boolean picks the colour at the banner below.
        runCatching { block() }
            .onSuccess { msg.value = (if (label.isBlank()) it else "$label : $it") to true }
            .onFailure { msg.value = (it.message ?: "?") to false }
        // The reload runs after success and failure alike and before busy is cleared, so buttons
        // stay disabled until the refreshed audit, list, status and reach are in place.
        securityVpnReload(repo, audit, blocked, status, reach)
        busy.value = false
    }
}

/** Reads the audit, the blocked addresses, the VPN status and the reach; a failed read leaves its part empty. */
internal suspend fun securityVpnReload(
    repo: RouterRepository,
    audit: MutableState<NetworkSecurityService.Audit?>,
    blocked: MutableState<List<NetworkSecurityService.BlockedIp>>,
    status: MutableState<VpnService.Status?>,
    reach: MutableState<VpnService.Reach?>,
) {
    // Each read is wrapped on its own and they run one after another, so a failing audit still
    // lets the blocked list, VPN status and reach be read; a fresh service is built for each call.
    audit.value = runCatching { sec(repo).audit() }.getOrNull()
    blocked.value = runCatching { sec(repo).blocked() }.getOrDefault(emptyList())
    status.value = runCatching { securityVpnScreenVpn(repo).status() }.getOrNull()
    reach.value = runCatching { securityVpnScreenVpn(repo).reachability() }.getOrNull()
}

/** A tinted notice line. */
@Composable
internal fun Banner(text: String, color: Color) {
    // The background is the given colour at 13 % opacity, so the same call gives a faint green,
    // amber or red strip while the text keeps its default colour.
    Text(
        text,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.13f)).padding(10.dp),
        fontSize = 13.sp,
    )
}

/** A status dot, lit when [on]. */
@Composable
internal fun Dot(on: Boolean) = JpPulseDot(active = on)

@Composable
internal fun SecurityVpnButtonLabel() = Text(tr("Actualiser", "Refresh"))

@Composable
internal fun SecurityVpnRemoveLabel() = Text(tr("Tout retirer", "Remove all"))

@Composable
internal fun CloseNativeVpnButton() = Text(tr("Retirer le VPN", "Remove the VPN"))

/**
 * Screen state is kept in MutableState holders passed by reference to act and securityVpnReload,
 * so those top-level helpers can write what this composable shows. Every router change goes
 * through onAct, and a change of active router clears everything and reads it again.
 */
@Composable
fun SecurityVpnScreen() {
    val repo = koinInject<RouterRepository>()
    val share = koinInject<ShareHelper>()
    val scope = rememberCoroutineScope()
    // Collected as state so that switching routers restarts the LaunchedEffect keyed on it below.
    val activeId by repo.activeRouterId.collectAsState()

    // Shared busy flag: act refuses to start while it is true, and every action button here
    // disables itself with it.
    val busy = remember { mutableStateOf(false) }
    // Banner text and whether it reports success; null means no banner.
    val msg = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    val audit = remember { mutableStateOf<NetworkSecurityService.Audit?>(null) }
    val blocked = remember { mutableStateOf<List<NetworkSecurityService.BlockedIp>>(emptyList()) }
    val status = remember { mutableStateOf<VpnService.Status?>(null) }
    val reach = remember { mutableStateOf<VpnService.Reach?>(null) }
    // Opens the dialog that removes the shield rules.
    val confirmRemove = remember { mutableStateOf(false) }
    // Opens the dialog that removes the whole company VPN.
    val confirmVpnRemove = remember { mutableStateOf(false) }
    val peerName = remember { mutableStateOf("") }
    val endpoint = remember { mutableStateOf("") }
    val fullTunnel = remember { mutableStateOf(false) }
    val confirmDel = remember { mutableStateOf<String?>(null) }
    val l2Name = remember { mutableStateOf("") }
    val l2Pass = remember { mutableStateOf("") }
    var tab by remember { mutableStateOf(SecTab.SHIELD) }
    // Hardening choices, edited locally by the toggles and sent only when the protection is
    // applied; a router switch does not reset them.
    var opts by remember { mutableStateOf(NetworkSecurityService.Options()) }
    // The rollback scheduler armed by the last hardening, until the user confirms access.
    var rollback by remember { mutableStateOf<String?>(null) }
    var address by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    // A non-null access opens the share dialog at the end of the screen; it is cleared by closing
    // that dialog or by a router switch.
    var access by remember { mutableStateOf<VpnAccess?>(null) }

    // Binds act to this screen's scope and state holders, so callers give only a banner label and
    // the suspend block returning the success text.
    val onAct: (String, suspend () -> String) -> Unit = { label, block -> act(scope, busy, msg, repo, audit, blocked, status, reach, label, block) }
    // Builds a new VPN service on each call instead of holding one.
    val vpn = { securityVpnScreenVpn(repo) }

    // Everything shown belongs to the active router: a switch clears it and reads again.
    LaunchedEffect(activeId) {
        // Clears every value read from the previous router, including a pending rollback token and
        // an unshared access, so nothing from one router is shown or confirmed against another.
        audit.value = null; blocked.value = emptyList(); status.value = null; reach.value = null
        rollback = null; access = null; msg.value = null
        // With no active router nothing is read and the screen stays empty; otherwise busy is held
        // during the read so no action starts on half-loaded data.
        if (activeId != null) {
            busy.value = true
            securityVpnReload(repo, audit, blocked, status, reach)
            busy.value = false
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).imePadding().padding(ObteLinSpacing.screen),
        verticalArrangement = Arrangement.spacedBy(ObteLinSpacing.md),
    ) {
        // The subtitle is null, and so absent, when there is no active router.
        JpScreenHeader(
            title = tr("Sécurité et VPN", "Security and VPN"),
            subtitle = repo.activeRouter?.displayLabel(),
            actions = { SecurityVpnButtonRow(scope, repo, busy, msg, audit, blocked, status, reach) },
        )
        // The selected index is the enum ordinal, so the tabs are drawn in SecTab.entries order
        // and that order must match the ordinals.
        TabRow(selectedTabIndex = tab.ordinal) {
            SecTab.entries.forEach { t ->
                Tab(
                    selected = tab == t,
                    onClick = { tab = t },
                    text = {
                        Text(
                            when (t) {
                                SecTab.SHIELD -> tr("Bouclier", "Shield")
                                SecTab.BLOCKED -> tr("Bloqués", "Blocked")
                                SecTab.VPN -> "VPN"
                            },
                        )
                    },
                )
            }
        }
        // The Boolean set by act picks the colour: green for a success text, red for an error.
        msg.value?.let { (m, ok) -> Banner(m, if (ok) ObteLinColors.success else ObteLinColors.error) }

        when (tab) {
            SecTab.SHIELD -> {
                // The score card only appears once an audit has been read; a failed read leaves
                // audit null and hides it.
                audit.value?.let { a ->
                    JpCard {
                        Text(
                            "${tr("Score", "Score")} ${a.score}/100" +
                                if (a.applied) " · " + tr("bouclier actif", "shield on") else "",
                            fontWeight = FontWeight.Bold,
                        )
                        // Each finding is coloured by its level; the when covers OK, WARN and
                        // RISK, so a new level would not compile until a colour is added here.
                        a.checks.forEach { c ->
                            Text(
                                "${c.title} — ${c.detail}",
                                color = when (c.level) {
                                    NetworkSecurityService.Level.OK -> ObteLinColors.success
                                    NetworkSecurityService.Level.WARN -> ObteLinColors.amber
                                    NetworkSecurityService.Level.RISK -> ObteLinColors.error
                                },
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                // Each toggle only copies opts with one field changed; nothing reaches the router
                // until the apply button below.
                JpCard {
                    ToggleRow(
                        tr("Pare-feu Internet", "Internet firewall"),
                        tr("Internet ne peut plus ouvrir de connexion vers le routeur ni le réseau.", "The Internet can no longer open connections to the router or the network."),
                        opts.firewall,
                    ) { opts = opts.copy(firewall = it) }
                    ToggleRow(
                        tr("Anti scan de ports", "Port-scan blocking"),
                        tr("L'auteur d'un balayage est bloqué 24 h.", "A scanner is blocked for 24 h."),
                        opts.portScan,
                    ) { opts = opts.copy(portScan = it) }
                    ToggleRow(
                        tr("Services en clair coupés", "Clear-text services off"),
                        tr("Telnet, SOCKS et test de débit coupés ; FTP réservé au local.", "Telnet, SOCKS and bandwidth test off; FTP kept local."),
                        opts.services,
                    ) { opts = opts.copy(services = it) }
                    ToggleRow(
                        tr("Administration réservée au réseau local", "Management from the local network only"),
                        tr("Winbox par MAC et découverte limités au réseau local.", "MAC Winbox and discovery limited to the local network."),
                        opts.lanOnlyAdmin,
                    ) { opts = opts.copy(lanOnlyAdmin = it) }
                    ToggleRow(
                        tr("Administration depuis Internet", "Management from the Internet"),
                        tr("Winbox, API, SSH et web restent ouverts côté Internet.", "Winbox, API, SSH and web stay open from the Internet."),
                        opts.remoteAdmin,
                    ) { opts = opts.copy(remoteAdmin = it) }
                    // The brute-force toggle is shown only while remote administration is on;
                    // hiding it leaves opts as it is.
                    AnimatedVisibility(opts.remoteAdmin) {
                        ShieldBruteForceToggle(opts) { opts = it }(this)
                    }
                    ToggleRow(
                        tr("DNS imposé", "Forced DNS"),
                        tr("Les clients passent obligatoirement par le DNS du routeur.", "Clients must use the router's DNS."),
                        opts.forceDns,
                    ) { opts = opts.copy(forceDns = it) }
                    JpPrimaryButton(
                        tr("Appliquer la protection", "Apply the protection"),
                        onClick = {
                            onAct(tr("Bouclier", "Shield")) {
                                // harden yields the success text and a rollback token; getOrThrow
                                // turns a failed Result into an exception caught by act, in which
                                // case rollback keeps its previous value.
                                val (done, token) = sec(repo).harden(opts).getOrThrow()
                                // Storing the token shows the lock-out card below, which stays
                                // until the user confirms or the router is switched.
                                rollback = token
                                done
                            }
                        },
                        enabled = !busy.value,
                    )
                }
                // The card stays visible as long as a token is held, including after a failed
                // confirm, so the user can try again.
                rollback?.let { token ->
                    JpCard {
                        Banner(
                            tr(
                                "Filet anti-blocage armé : confirmez que vous accédez toujours au routeur, sinon le pare-feu sera désactivé tout seul dans 3 minutes.",
                                "Lock-out safety armed: confirm you can still reach the router, otherwise the firewall turns itself off in 3 minutes.",
                            ),
                            ObteLinColors.amber,
                        )
                        JpPrimaryButton(
                            tr("Je garde l'accès : confirmer", "I still have access: confirm"),
                            onClick = {
                                onAct("") {
                                    // The value returned by confirm is not used; only a thrown
                                    // exception stops the next line, leaving the token in place
                                    // and the error shown.
                                    sec(repo).confirm(token)
                                    // Cleared only after confirm returns, which hides the lock-out
                                    // card.
                                    rollback = null
                                    tr("Protection confirmée", "Protection confirmed")
                                }
                            },
                            enabled = !busy.value,
                        )
                    }
                }
                // Only opens the confirmation dialog; the removal itself runs from that dialog's
                // confirm button.
                TextButton(onClick = { confirmRemove.value = true }, enabled = !busy.value) {
                    Text(tr("Retirer toutes les règles du bouclier", "Remove all shield rules"), color = ObteLinColors.error)
                }
            }

            SecTab.BLOCKED -> {
                JpCard {
                    OutlinedTextField(
                        address, { address = it.take(18) }, Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text(tr("Adresse IPv4 ou réseau", "IPv4 address or network")) },
                    )
                    // The reason is cut to 60 characters.
                    OutlinedTextField(
                        reason, { reason = it.take(60) }, Modifier.fillMaxWidth(), singleLine = true,
                        label = { Text(tr("Raison (optionnelle)", "Reason (optional)")) },
                    )
                    // blockAction is called at tap time with the current field values, and its
                    // block runs through act; the button stays disabled while the address is
                    // blank.
                    JpPrimaryButton(
                        tr("Bloquer", "Block"),
                        onClick = { onAct("", blockAction(address, reason, repo)) },
                        enabled = !busy.value && address.isNotBlank(),
                    )
                }
                // Shown when the list is empty, including after a failed read, which
                // securityVpnReload turns into an empty list.
                if (blocked.value.isEmpty()) Text(tr("Aucune adresse bloquée.", "No blocked address."), color = ObteLinColors.textMuted)
                blocked.value.forEach { ip ->
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(ObteLinColors.surfaceElevated).padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(ip.address, fontWeight = FontWeight.Bold)
                            // Only the non-blank parts are joined, so a list name and a timeout
                            // with no comment give "name · timeout".
                            Text(
                                listOf(ip.list, ip.comment, ip.timeout).filter { it.isNotBlank() }.joinToString(" · "),
                                color = ObteLinColors.textSecondary, fontSize = 11.sp,
                            )
                        }
                        // The unblock action is built for this entry and runs through act, which
                        // reloads the list afterwards.
                        TextButton(onClick = { onAct("", unblockAction(ip, repo)) }, enabled = !busy.value) {
                            Text(tr("Débloquer", "Unblock"))
                        }
                    }
                }
            }

            SecTab.VPN -> {
                // The banner shows only when the WAN is behind carrier-grade NAT or a private
                // address; CGNAT wins when both are set.
                reach.value?.takeIf { it.cgnat || it.behindNat }?.let { r ->
                    Banner(
                        if (r.cgnat) tr(
                            "Le routeur est derrière le CGNAT de l'opérateur (${r.wanIp}) : une VPN entrante ne peut pas l'atteindre.",
                            "The router is behind the carrier's CGNAT (${r.wanIp}): an incoming VPN cannot reach it.",
                        ) else tr(
                            "Adresse WAN privée (${r.wanIp}) : redirigez le port VPN sur la box en amont.",
                            "Private WAN address (${r.wanIp}): forward the VPN port on the upstream box.",
                        ),
                        ObteLinColors.amber,
                    )
                }
                val st = status.value
                // A null status, from a failed read or before the first one, hides every VPN
                // control, including the remove button.
                if (st == null) {
                    Text(tr("État VPN illisible.", "VPN state unreadable."), color = ObteLinColors.textMuted)
                } else {
                    JpCard {
                        // The section's result is invoked with the card's scope; it gets onAct,
                        // the VPN service factory, the busy state, a setter for the share dialog
                        // and the state holders it edits.
                        SecurityVpnWireGuardSection(st, onAct, vpn, busy.value, { access = it }, peerName, endpoint, fullTunnel, confirmDel)(this)
                    }
                    JpCard {
                        Text(tr("L2TP/IPsec — tous les appareils", "L2TP/IPsec — every device"), fontWeight = FontWeight.Bold)
                        // With no L2TP server only the enable button is offered; once one exists,
                        // its pre-shared key, the user form and the user list are shown.
                        val l2 = st.l2tp
                        if (l2 == null) {
                            JpPrimaryButton(
                                tr("Activer le serveur L2TP", "Enable the L2TP server"),
                                onClick = { onAct("L2TP") { setupL2tp(vpn) } },
                                enabled = !busy.value,
                            )
                        } else {
                            PreSharedKeyText(l2)
                            // Username and password are each cut to 40 characters.
                            OutlinedTextField(
                                l2Name.value, { l2Name.value = it.take(40) }, Modifier.fillMaxWidth(), singleLine = true,
                                label = { Text(tr("Identifiant", "Username")) },
                            )
                            OutlinedTextField(
                                l2Pass.value, { l2Pass.value = it.take(40) }, Modifier.fillMaxWidth(), singleLine = true,
                                label = { Text(tr("Mot de passe (vide = généré)", "Password (blank = generated)")) },
                            )
                            // The current name and password are read at tap time; the button stays
                            // disabled while the name is blank.
                            JpPrimaryButton(
                                tr("Créer l'usager", "Create the user"),
                                onClick = {
                                    onAct("L2TP") { addL2tpUserAndReset(vpn, l2Name.value, l2Pass.value, { access = it }, l2, l2Name, l2Pass) }
                                },
                                enabled = !busy.value && l2Name.value.isNotBlank(),
                            )
                            // Each user's dot lights only when the user is online and not
                            // disabled; address and uptime are shown only while online.
                            st.l2tpUsers.forEach { u ->
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    Dot(u.online && !u.disabled)
                                    Column(Modifier.weight(1f)) {
                                        Text(u.name + if (u.disabled) " · ${tr("coupé", "cut")}" else "", fontWeight = FontWeight.Bold)
                                        if (u.online) Text("${u.address} · ${u.uptime}", color = ObteLinColors.textSecondary, fontSize = 11.sp)
                                    }
                                    // Both per-user buttons run through act, so they wait for any
                                    // running action and reload the list afterwards.
                                    TextButton(onClick = { onAct("") { toggleL2tpUser(vpn, u) } }, enabled = !busy.value) { L2tpToggleLabel(u) }
                                    TextButton(onClick = { onAct("") { deleteL2tpUserAndReport(vpn, u) } }, enabled = !busy.value) {
                                        Text(tr("Supprimer", "Delete"), color = ObteLinColors.red)
                                    }
                                }
                            }
                        }
                    }
                    // The remove button is offered only when a WireGuard or L2TP server exists.
                    if (st.wg != null || st.l2tp != null) {
                        TextButton(onClick = { confirmVpnRemove.value = true }, enabled = !busy.value) {
                            Text(tr("Retirer tout le VPN entreprise", "Remove the whole company VPN"), color = ObteLinColors.error)
                        }
                    }
                }
            }
        }
    }

    // Dismissing or cancelling only closes the dialog; the confirm button is built from the same
    // act state holders.
    if (confirmRemove.value) {
        AlertDialog(
            onDismissRequest = { confirmRemove.value = false },
            confirmButton = { SecurityVpnConfirmButton(scope, repo, confirmRemove, busy, msg, audit, blocked, status, reach) },
            dismissButton = { TextButton(onClick = { confirmRemove.value = false }) { Text(tr("Annuler", "Cancel")) } },
            title = { Text(tr("Retirer le bouclier ?", "Remove the shield?")) },
            text = { Text(tr("Les règles ajoutées sont retirées ; les adresses bloquées restent.", "The added rules are removed; blocked addresses stay.")) },
        )
    }
    // Same pattern as the shield dialog; the confirm button's result is invoked as a composable.
    if (confirmVpnRemove.value) {
        AlertDialog(
            onDismissRequest = { confirmVpnRemove.value = false },
            confirmButton = { SecurityVpnScreenButton(scope, repo, confirmVpnRemove, busy, msg, audit, blocked, status, reach)() },
            dismissButton = { TextButton(onClick = { confirmVpnRemove.value = false }) { Text(tr("Annuler", "Cancel")) } },
            title = { Text(tr("Retirer le VPN entreprise ?", "Remove the company VPN?")) },
            text = { Text(tr("Serveurs, accès et règles du VPN sont supprimés du routeur.", "VPN servers, accesses and rules are deleted from the router.")) },
        )
    }
    // The shared text is built once per access: the WireGuard config as it is, or the L2TP server,
    // username, password and key on separate lines.
    access?.let { a ->
        val text = when (a) {
            is VpnAccess.Wg -> a.config
            is VpnAccess.L2tp -> tr(
                "Serveur : ${a.endpoint}\nIdentifiant : ${a.user}\nMot de passe : ${a.password}\nClé partagée : ${a.secret}",
                "Server: ${a.endpoint}\nUsername: ${a.user}\nPassword: ${a.password}\nPre-shared key: ${a.secret}",
            )
        }
        // Sharing does not close the dialog; only Close or dismissing clears access.
        AlertDialog(
            onDismissRequest = { access = null },
            confirmButton = { TextButton(onClick = { share.shareText(text, tr("Accès VPN", "VPN access")) }) { Text(tr("Partager", "Share")) } },
            dismissButton = { TextButton(onClick = { access = null }) { Text(tr("Fermer", "Close")) } },
            title = { Text(tr("Accès prêt", "Access ready") + if (a is VpnAccess.Wg) " — « ${a.name} »" else "") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (a is VpnAccess.Wg) {
                        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // The QR code encodes the full WireGuard config text, drawn at 180 dp.
                            Image(rememberQrCodePainter(a.config), tr("Code QR WireGuard", "WireGuard QR code"), Modifier.size(180.dp))
                        }
                    }
                    // The same text is shown in a monospace font so the config and keys can be
                    // read and copied exactly.
                    Text(text, fontFamily = FontFamily.Monospace, fontSize = 11.sp)
                }
            },
        )
    }
}
