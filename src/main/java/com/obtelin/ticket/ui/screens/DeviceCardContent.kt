/*
 * Renders one device card as two rows: a header with the device's name, its target and its access
 * status, then a row of action buttons. The card owns no state. Every MutableState comes from the
 * caller, and the buttons only write to them (info, error, extending, toRemove, and whatever just
 * updates), so the caller's dialogs and messages react. Access status is looked up in accessStates
 * by device id. The Connect action queries the repository on the IO dispatcher and returns to Main
 * before it touches state or opens a URL.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.access.TempAccess
import com.obtelin.ticket.data.cloud.VpsDevice
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Contenu de la carte d'un device : en-tête (icône, nom, cible, statut d'accès) puis
// actions (Connecter / Copier / Prolonger / Retirer).
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.DeviceCardContent(
    device: VpsDevice,
    gateway: String,
    accessStates: MutableState<Map<Int, TempAccess.State>>,
    scope: CoroutineScope,
    repository: RouterRepository?,
    onOpenUrl: ((String) -> Unit)?,
    clipboard: ClipboardManager,
    busy: MutableState<Boolean>,
    info: MutableState<String?>,
    onLan: MutableState<Boolean>,
    error: MutableState<String?>,
    extending: MutableState<VpsDevice?>,
    toRemove: MutableState<VpsDevice?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Icône réseau du device.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(ObteLinColors.cyan.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Text("⇄", color = ObteLinColors.cyan, fontWeight = FontWeight.Bold)
        }
        // weight(1f) gives this column all the width left after the 40 dp icon, so the text lines
        // sit between the icon and the card's edge.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(device.name, fontWeight = FontWeight.SemiBold)
            // The left side is the device's own ip:port. The right side is whatever rehost returns
            // for the gateway and the device URL, shown as is.
            Text(
                "${device.ip}:${device.port} → ${rehost(gateway, device.url)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Statut d'accès côté VPS : libellé FR/EN. Un état inconnu = accès permanent.
            // Couleurs : rouge fermé / ambre temporaire / vert permanent.
            val accessState = accessStates.value[device.id]
            // The branch order decides the color. A state with closed set is red even if it also
            // has an expiry. Otherwise a non-null expiresAt is amber and shows the raw expiresAt
            // value. A device absent from the map, or a state with neither field, is green.
            val (statusText, statusColor) = when {
                accessState != null && accessState.closed ->
                    Strings.tr("Accès fermé", "Access closed") to ObteLinColors.error
                accessState?.expiresAt != null ->
                    Strings.tr("Temporaire · se ferme le ${accessState.expiresAt}",
                        "Temporary · closes ${accessState.expiresAt}") to ObteLinColors.amber
                else -> Strings.tr("Accès permanent", "Permanent access") to ObteLinColors.success
            }
            Text(
                statusText,
                color = statusColor,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
    // Top alignment keeps the buttons lined up at their upper edge, since Remove has a different
    // content than the others.
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // La cible TCP (scheme tcp) n'est pas une UI Web : « Connecter » n'a pas de sens
        // → on l'omet, seule Copier reste.
        if (device.scheme != "tcp") {
            // Only Connect and Extend are disabled while busy is true; Copy and Remove stay
            // clickable.
            OutlinedButton(
                // Récupère le lien hors du fil UI, puis traite autoriser/refuser sur Main.
                onClick = { scope.launch { withContext(Dispatchers.IO) {
                    // With a null repository, link is null, so the click always ends in the
                    // offline error below.
                    val link = repository?.getLink("pc", device.id, device.port)
                    withContext(Dispatchers.Main) {
                        // There are three outcomes. A null link or a missing file sets error; an
                        // existing file that is not allowed goes through just with a denial
                        // message; an allowed one tries to open the URL.
                        if (link != null && link.fileExists) {
                            if (link.allowed) {
                                val url = hostUrl(rehost(gateway, device.url))
                                // A blank URL from hostUrl shows an info message instead of
                                // opening. When onOpenUrl is null, a valid URL leads to nothing
                                // visible.
                                if (url.isNotBlank()) onOpenUrl?.invoke(url) else info.value = Strings.tr("Lien invalide pour « ${device.name} ».", "Invalid link for \"${device.name}\".")
                            } else {
                                just(info, onLan, Strings.tr("Accès refusé pour « ${device.name} ».", "Access denied for \"${device.name}\"."))
                            }
                        } else error.value = "PC hors ligne chez le client."
                    }
                } } },
                enabled = !busy.value,
            ) { Text(Strings.tr("Connecter", "Connect")) }
        }
        // Copier le lien du device dans le presse-papiers.
        OutlinedButton(onClick = {
            val url = rehost(gateway, device.url)
            // Le lien affiché sur la carte est copié ; le port TCP (scheme tcp) n'est pas un
            // navigateur : son adresse est copiée sans schéma.
            val copied = if (device.scheme == "tcp") url.substringAfter("://").takeIf { it.isNotBlank() }
                else url.takeIf { it.startsWith("http") }
            copied?.let { clipboard.setText(AnnotatedString(it)) }
            info.value = if (copied != null) Strings.tr("Lien copié.", "Link copied.") else Strings.tr("Lien par domaine indisponible.", "No domain link available.")
        }) { Text(Strings.tr("Copier", "Copy")) }
        // Prolonger : ouvre le choix d'une nouvelle échéance. Libellé « Prolongé jusqu'au … »
        // quand une échéance existe, sinon « Prolonger ».
        TextButton(onClick = { extending.value = device }, enabled = !busy.value) {
            // Uses the same map lookup as the header. A device with an expiry reads "Extended
            // until <expiresAt>", and one without reads "Extend". A closed state that keeps its
            // expiry still shows the extended label.
            Text(accessStates.value[device.id]?.expiresAt?.let { Strings.tr("Prolongé jusqu'au $it", "Extended until $it") }
                ?: Strings.tr("Prolonger", "Extend"))
        }
        // Retirer : marque le device à retirer (confirmation ensuite).
        TextButton(onClick = { toRemove.value = device }) {
            // Clicking only records the device in toRemove. Removal itself depends on the caller
            // acting on that state, which the existing comment calls a confirmation.
            Text("✕ " + Strings.tr("Retirer", "Remove"), color = ObteLinColors.red)
        }
    }
}
