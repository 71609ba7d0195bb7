/*
 * Shows a card for connecting to one router: an access-path choice, the saved username with an
 * on-demand password, and then, for Winbox, WebFig and SSH, the endpoint resolved for that path
 * with its latest reachability and buttons to copy or open it. Local state (path, password
 * visibility, explanation toggle, feedback message) is remembered per router id. Endpoints and the
 * copied sheet both come from the same cfg, path and observations. The caller owns checking and
 * the three callbacks, and while checking is true the open and test buttons are disabled.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.obtelin.ticket.domain.model.AccessPath
import com.obtelin.ticket.domain.model.ProtocolStatus
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterProtocol
import com.obtelin.ticket.domain.model.managementConnectionSheet
import com.obtelin.ticket.domain.model.managementEndpoint
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.components.ExternalBrowserNotice
import com.obtelin.ticket.ui.components.JpCard
import com.obtelin.ticket.ui.components.JpSectionHeader
import com.obtelin.ticket.ui.theme.ObteLinSpacing
import kotlinx.coroutines.delay
import org.koin.compose.koinInject

/**
 * observations go unchanged to managementEndpoint and managementConnectionSheet; checking only
 * disables buttons and changes status wording; onWebfig receives the full WebFig URL text.
 */
@Composable
fun ManagementAccessCard(
    cfg: RouterConfig,
    observations: List<ProtocolStatus>,
    checking: Boolean,
    onCheck: () -> Unit,
    onWebfig: (String) -> Unit,
    onTerminal: () -> Unit,
) {
    // Used for every clipboard copy and for the Winbox launch.
    val helper = koinInject<ShareHelper>()
    // Keyed on cfg.id, so opening another router resets the choice to AUTO, while recompositions
    // for the same router keep it.
    var path by remember(cfg.id) { mutableStateOf(AccessPath.AUTO) }
    // Also keyed on the password, so a changed saved password always starts masked.
    var showPassword by remember(cfg.id, cfg.password) { mutableStateOf(false) }
    // Keyed on path as well, so choosing another path drops a message such as "Adresse copiée"
    // that referred to the previous path's address.
    var feedback by remember(cfg.id, path) { mutableStateOf<String?>(null) }
    var showSteps by remember(cfg.id) { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Hide the password again when the screen goes to the background.
    DisposableEffect(lifecycleOwner, cfg.id) {
        // The observer can only clear the reveal, never set it.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE) showPassword = false
        }
        // Registered again whenever lifecycleOwner or cfg.id changes; onDispose removes the old
        // observer so only one is attached at a time.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // A revealed password is masked again after 15 seconds.
    LaunchedEffect(showPassword) {
        if (showPassword) {
            delay(15_000)
            showPassword = false
        }
    }

    JpCard {
        JpSectionHeader("Se connecter au routeur")
        Text(cfg.name, style = MaterialTheme.typography.titleMedium)

        Row(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
            // One chip per AccessPath entry, selected when it equals path. A tap changes path,
            // which re-resolves all three endpoints and clears feedback.
            AccessPath.entries.forEach { item ->
                FilterChip(
                    path == item,
                    { path = item },
                    { Text(accessPathLabel(item)) },
                )
            }
        }
        Text(
            "Le choix ci-dessus concerne les liens de cette fiche. Le terminal intégré sélectionne son chemin automatiquement.",
            style = MaterialTheme.typography.bodySmall,
        )

        Text("Utilisateur RouterOS : ${cfg.username}")
        // An empty password reads as not saved. A masked one always shows eight bullets whatever
        // its real length, so "ab" and a 20-character password look the same.
        Text(
            if (showPassword) {
                cfg.password
            } else if (cfg.password.isEmpty()) {
                "Aucun mot de passe enregistré"
            } else {
                "Mot de passe : ••••••••"
            },
            fontFamily = FontFamily.Monospace,
        )
        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
            TextButton(
                content = { Text("Copier l’utilisateur") },
                onClick = { helper.copyToClipboard(cfg.username, "Utilisateur"); feedback = "Utilisateur copié" })
            // Disabled for an empty password, so the reveal cannot be toggled on when there is
            // nothing to show.
            TextButton(
                enabled = cfg.password.isNotEmpty(),
                content = { Text(if (showPassword) "Masquer le mot de passe" else "Afficher le mot de passe") },
                onClick = { showPassword = !showPassword })
        }
        Text(
            "Ces identifiants sont ceux enregistrés pour le routeur. Les droits Winbox, web et SSH doivent être autorisés dans RouterOS. Le mot de passe n’est jamais ajouté aux liens ni à la fiche copiée.",
            style = MaterialTheme.typography.bodySmall,
        )

        // Fixed order. Each endpoint is recomputed on every recomposition from the current path
        // and observations.
        listOf(RouterProtocol.WINBOX, RouterProtocol.WEBFIG, RouterProtocol.SSH).forEach { protocol ->
            val endpoint = managementEndpoint(cfg, protocol, path, observations)
            HorizontalDivider()
            Text(
                when (protocol) {
                    RouterProtocol.WINBOX -> "Winbox / application MikroTik"
                    RouterProtocol.WEBFIG -> "WebFig • navigateur"
                    else -> "SSH • terminal"
                },
                style = MaterialTheme.typography.titleSmall,
            )
            // With no endpoint, return@forEach skips the address, status and buttons for this
            // protocol only; the loop continues with the next one.
            if (endpoint == null) {
                Text(
                    "Accès non configuré. Vérifiez l’adresse VPN et le port attribué à ce service.",
                    color = MaterialTheme.colorScheme.error,
                )
                return@forEach
            }
            // One string per protocol is used for display, for copying and, for WebFig, for
            // onWebfig: a URL following cfg.useTls, a full SSH command with the username, or the
            // bare authority for Winbox.
            val addressText = when (protocol) {
                RouterProtocol.WEBFIG -> endpoint.webfigUrl(cfg.useTls)
                RouterProtocol.SSH -> endpoint.sshCommand(cfg.username)
                else -> endpoint.authority
            }
            SelectionContainer {
                Text(addressText, fontFamily = FontFamily.Monospace)
            }
            Text(
                buildString {
                    // endpoint.remote chooses between the VPN gateway label and the local network
                    // label.
                    append(if (endpoint.remote) "Passerelle VPN • " else "Réseau local • ")
                    append(
                        when {
                            checking -> "vérification en cours"
                            endpoint.reachable == true -> "port joignable au dernier test"
                            endpoint.reachable == false -> "port injoignable au dernier test"
                            else -> "pas encore vérifié"
                        }
                    )
                },
                style = MaterialTheme.typography.bodySmall,
            )
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    content = { Text("Copier l’adresse") },
                    onClick = {
                        helper.copyToClipboard(addressText, if (protocol == RouterProtocol.SSH) "Commande SSH" else "Adresse")
                        feedback = "${if (protocol == RouterProtocol.SSH) "Commande SSH" else "Adresse"} copié"
                    })
                when (protocol) {
                    RouterProtocol.WINBOX -> {
                        // Each open action masks the password first, so it is not left visible
                        // while the user works in another app or screen.
                        OutlinedButton(
                            enabled = !checking,
                            content = { Text("Ouvrir dans l’application") },
                            onClick = {
                                showPassword = false
                                helper.launchWinbox(endpoint.host, endpoint.port)
                                feedback = "Adresse copiée. Collez-la dans le champ de connexion de votre client MikroTik."
                            })
                    }
                    RouterProtocol.WEBFIG -> {
                        OutlinedButton(
                            enabled = !checking,
                            content = { Text("Ouvrir WebFig") },
                            onClick = { showPassword = false; onWebfig(addressText) })
                        // Holds the URL waiting for confirmation in the external-browser notice;
                        // null means no notice is shown.
                        var notice by remember { mutableStateOf<String?>(null) }
                        TextButton(
                            enabled = !checking,
                            content = { Text("Ouvrir dans le navigateur externe") },
                            onClick = { showPassword = false; notice = addressText })
                        notice?.let {
                            // Gets the URL, a lambda that clears notice and a lambda that passes
                            // the URL to onWebfig.
                            ExternalBrowserNotice(
                                it,
                                { notice = null },
                                { onWebfig(it) },
                            )
                        }
                    }
                    else -> {
                        // The terminal gets no address from this card; the note above says it
                        // chooses its path on its own.
                        OutlinedButton(
                            enabled = !checking,
                            content = { Text("Ouvrir le terminal SSH") },
                            onClick = { showPassword = false; onTerminal() })
                    }
                }
            }
            // Per-protocol help, shown only while the shared explanation toggle is on.
            if (showSteps) {
                Text(
                    when (protocol) {
                        RouterProtocol.WINBOX -> "Sur ordinateur : collez l’adresse dans « Connect To » de Winbox, puis saisissez l’utilisateur et le mot de passe. Sur Android, le bouton ouvre l’application MikroTik si elle est installée."
                        RouterProtocol.WEBFIG -> "Connectez-vous avec le compte RouterOS. Si HTTPS échoue, vérifiez le service www-ssl et son certificat. Le protocole suit le réglage TLS du site."
                        else -> "Collez la commande dans OpenSSH (terminal POSIX), puis saisissez le mot de passe à sa demande. Vérifiez la clé du routeur à la première connexion."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        HorizontalDivider()
        // One toggle controls both the per-protocol help above and the general VPN block below.
        TextButton(
            content = {
                Text(if (showSteps) "Masquer les explications" else "Afficher les explications")
            },
            onClick = { showSteps = !showSteps })
        if (showSteps) {
            Text("Connexion VPN en 3 étapes", style = MaterialTheme.typography.titleSmall)
            Text(
                "1. Sur le réseau du routeur, activez le tunnel ObteLin avec le guide ci-dessous.\n" +
                    "2. Vérifiez l’adresse de passerelle et les ports attribués à chaque service.\n" +
                    "3. Passez en réseau mobile, choisissez VPN distant puis testez à nouveau les accès.",
            )
            Text(
                "Un port joignable ne confirme ni l’authentification ni l’identité du routeur. " +
                    "Le tunnel relie le routeur à la passerelle ; il n’installe pas un VPN sur votre téléphone. " +
                    "Pour WebFig en HTTP, utilisez un VPN privé sur votre appareil ou configurez HTTPS.",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                "En cas d’échec : vérifiez Internet, le tunnel actif, le port du service et les règles du pare-feu. " +
                    "Un refus d’identifiants nécessite de vérifier le compte RouterOS ; une clé SSH modifiée doit être contrôlée avant de réessayer.",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Row(modifier = Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(ObteLinSpacing.xs), verticalAlignment = Alignment.Top) {
            // Disabled while checking is true, and the label changes to show the test is running.
            OutlinedButton(
                enabled = !checking,
                content = { Text(if (checking) "Vérification…" else "Tester les accès") },
                onClick = onCheck)
            TextButton(
                content = { Text("Copier la fiche sans mot de passe") },
                onClick = {
                    helper.copyToClipboard(
                        managementConnectionSheet(cfg, path, observations),
                        "Fiche sans mot de passe",
                    )
                    feedback = "Fiche sans mot de passe copié"
                })
        }
        // Shows the last action's message until the router id or the path changes or another
        // action replaces it.
        feedback?.let {
            Text(it, color = MaterialTheme.colorScheme.primary)
        }
    }
}
