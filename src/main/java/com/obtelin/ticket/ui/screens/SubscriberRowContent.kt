/*
 * Draws the body of one subscriber card as a header row and an action row. The header holds a
 * status dot, the title and details, and an enable switch. The action row scrolls horizontally.
 * All state belongs to the caller and arrives as MutableState holders. Edit and delete only record
 * the subscriber in editing or toDelete. The switch, reconnect and disconnect launch on the given
 * scope, store the service's result pair in message, and then call reloadPppoe with every list
 * holder so the card is redrawn from fresh data.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.data.pppoe.PppoeService
import com.obtelin.ticket.data.repository.RouterRepository
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Corps d'une carte d'abonné, invoqué à l'intérieur d'un ColumnScope.
 */
@Composable
internal fun ColumnScope.SubscriberRowContent(
    subscriber: PppoeService.Subscriber,
    online: Set<String>,
    scope: CoroutineScope,
    service: PppoeService,
    repository: RouterRepository,
    late: Boolean,
    soon: Boolean,
    message: MutableState<Pair<Boolean, String>?>,
    loading: MutableState<Boolean>,
    subs: MutableState<List<PppoeService.Subscriber>>,
    active: MutableState<List<Map<String, String>>>,
    profiles: MutableState<List<Map<String, String>>>,
    servers: MutableState<List<Map<String, String>>>,
    ifaces: MutableState<List<String>>,
    editing: MutableState<PppoeService.Subscriber?>,
    toDelete: MutableState<PppoeService.Subscriber?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Pastille couleur réelle : éteint / connecté / hors ligne.
        Box(
            Modifier.size(10.dp).clip(CircleShape).background(
                when {
                    // The disabled check comes first, so a disabled subscriber shows the error
                    // colour even when its name is still in online.
                    subscriber.disabled -> ObteLinColors.error
                    // Online status is matched by subscriber name, not by any other field.
                    subscriber.name in online -> ObteLinColors.success
                    else -> MaterialTheme.colorScheme.outline
                }
            )
        )
        Column(
            Modifier.weight(1f).padding(start = 12.dp)
        ) {
            // A blank label falls back to the name, so label "" and name "bob" give the title
            // "bob".
            Text(
                if (subscriber.label.isBlank()) subscriber.name else subscriber.label,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            // Null parts are dropped before joining. The name appears only when the label took the
            // title, so it is never shown twice. For example, label "Shop", name "bob", profile
            // "p1" and no expiry give "bob · p1".
            Text(
                listOfNotNull(
                    subscriber.name.takeIf { !subscriber.label.isBlank() },
                    subscriber.profile,
                    subscriber.expiry?.let { Strings.tr("échéance $it", "due $it") }
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                // Échéance dépassée = rouge, bientôt = orange : lisible d'un coup d'œil
                // même sans badge.
                color = when {
                    // When late and soon are both true, late wins and the line is red.
                    late -> ObteLinColors.error
                    soon -> ObteLinColors.amber
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }
        // Activation rapide (dés)active l'entrée sans ouvrir le formulaire.
        Switch(
            checked = !subscriber.disabled,
            onCheckedChange = { enabled ->
                scope.launch {
                    // The switch passes the new checked state, and setDisabled gets its inverse,
                    // so switching on sends false. Checked is derived from subscriber.disabled, so
                    // the switch shows the new position only after the reload supplies an updated
                    // subscriber.
                    message.value = service.setDisabled(subscriber, !enabled)
                    // The reload runs after the service call returns, so the refreshed lists
                    // reflect the change just made.
                    reloadPppoe(service, repository, loading, subs, active, profiles, servers, ifaces, message)
                }
            }
        )
    }
    // Barre d'actions en défilement horizontal : jamais d'ellipse ni de mot coupé
    // en deux lignes, quelle que soit la largeur de la carte.
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(
            onClick = {
                scope.launch {
                    // Follows the same pattern as the switch: act first, keep the result in
                    // message, then reload.
                    message.value = service.reconnect(subscriber)
                    reloadPppoe(service, repository, loading, subs, active, profiles, servers, ifaces, message)
                }
            }
        ) { Text(Strings.tr("⟳ Reconnecter", "⟳ Reconnect")) }
        // Only sets editing. There is no service call and no reload here.
        OutlinedButton(
            onClick = { editing.value = subscriber }
        ) { Text(Strings.tr("Modifier", "Edit")) }
        // Disconnect is offered only when the name is in online, whether or not the entry is
        // disabled.
        if (subscriber.name in online) {
            TextButton(
                onClick = {
                    scope.launch {
                        message.value = service.disconnect(subscriber)
                        reloadPppoe(service, repository, loading, subs, active, profiles, servers, ifaces, message)
                    }
                }
            ) { Text(Strings.tr("Débrancher", "Disconnect")) }
        }
        // Only stages the subscriber in toDelete. No deletion request is launched from this
        // button.
        TextButton(
            onClick = { toDelete.value = subscriber }
        ) {
            Text(Strings.tr("Supprimer", "Delete"), color = ObteLinColors.error)
        }
    }
}
