package com.obtelin.ticket.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.platform.ShareHelper
import com.obtelin.ticket.ui.i18n.Strings
import org.koin.compose.koinInject

/**
 * Popup affiché AVANT d'ouvrir un lien dans le navigateur externe : on montre
 * l'adresse et, si elle n'est pas en HTTPS, on prévient que Chrome affichera un
 * avertissement. Deux issues : ouvrir dans le navigateur externe, ou bien ouvrir
 * dans le navigateur intégré (si fourni), sinon copier le lien.
 */
@Composable
fun ExternalBrowserNotice(
    url: String,
    onDismiss: () -> Unit = {},
    onOpenInternal: (() -> Unit)? = null,
    // Another name callers use for onDismiss.
    onClose: () -> Unit = onDismiss,
) {
    // ShareHelper is resolved from Koin during composition, so a definition for it must be
    // registered.
    val share = koinInject<ShareHelper>()
    val mightStripToHttp = !url.startsWith("https://")

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = { onClose(); share.openUrl(url) }) {
                Text(Strings.tr("Ouvrir dans Chrome", "Open in Chrome"))
            }
        },
        dismissButton = {
            if (onOpenInternal != null) {
                // In every button, onClose runs before the action, so the dialog closes whatever
                // the action then does.
                TextButton(onClick = { onClose(); onOpenInternal() }) {
                    Text(Strings.tr("Navigateur intégré", "Internal browser"))
                }
            } else {
                // When onOpenInternal is null, copying the link is the only alternative to the
                // external browser.
                TextButton(onClick = { onClose(); share.copyToClipboard(url) }) {
                    Text(Strings.tr("Copier", "Copy"))
                }
            }
        },
        title = { Text(Strings.tr("Ouvrir dans Chrome ne marchera pas à cause du SSL", "Opening in Chrome won't work due to SSL")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    url,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Only this hint depends on the scheme. The SSL title is shown for every URL.
                if (mightStripToHttp) {
                    Text(
                        Strings.tr(
                            "WebFig du routeur n'utilise pas HTTPS. Chrome va afficher \u00ab La connexion n'est pas s\u00e9curis\u00e9e \u00bb : touchez \u00ab Continuer vers le site \u00bb. Si Chrome refuse, d\u00e9sactivez \u00ab Toujours utiliser des connexions s\u00e9curis\u00e9es \u00bb dans ses param\u00e8tres de s\u00e9curit\u00e9, ou utilisez le navigateur int\u00e9gr\u00e9.",
                            "The router's WebFig does not use HTTPS. Chrome will show \u201cConnection is not secure\u201d: tap \u201cContinue to site\u201d. If Chrome refuses, turn off \u201cAlways use secure connections\u201d in its security settings, or use the built-in browser.",
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        },
    )
}
