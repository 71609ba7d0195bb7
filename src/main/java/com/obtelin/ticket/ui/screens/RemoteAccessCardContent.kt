/*
 * Renders the body of the remote-access card as one full-width row: a pulsing dot, a text column
 * and an optional spinner. The caller owns all the state. Reading the MutableState values during
 * composition makes the card recompose when probing, initializing or reach changes. The status
 * line is chosen by a priority chain. The endpoint and local-reachability lines depend only on
 * vpnEp and reach. Because invoke is a ColumnScope extension, it must be called inside a Column.
 */
package com.obtelin.ticket.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.domain.model.RouterReachability
import com.obtelin.ticket.ui.components.JpPulseDot
import com.obtelin.ticket.ui.i18n.Strings
import com.obtelin.ticket.ui.theme.ObteLinColors
import com.obtelin.ticket.ui.theme.ObteLinSpacing

/**
 * Contenu visuel de la carte « Accès distant » : point pulsant, libellé de
 * statut, endpoint VPN, accessibilité locale et spinner pendant la vérification.
 *
 * Ce composable reste pur présentation ; l'état est fourni par l'appelant.
 */
internal class RemoteAccessCardContent(
    private val remoteActive: Boolean,
    private val cfg: RouterConfig,
    private val probing: MutableState<Boolean>,
    private val initializing: MutableState<Boolean>,
    private val reach: MutableState<RouterReachability?>,
    private val vpnEp: String?,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(ObteLinSpacing.sm),
            modifier = Modifier.fillMaxWidth(),
        ) {
            JpPulseDot(
                remoteActive,
                size = 12.dp,
            )
            // weight(1f) gives the text column all leftover width, which keeps the spinner pinned
            // at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                // Earlier branches win. For example, with probing and initializing false and reach
                // set, a true remoteActive gives the authenticated label, while a false one with a
                // gateway falls through to Strings.remoteInactiveLabel.
                val statusLabel = when {
                    probing.value || initializing.value -> "Vérification de l’accès distant…"
                    // This is checked before remoteActive, so an unconfirmed reach hides a true
                    // active flag.
                    reach.value == null -> "État distant non confirmé"
                    remoteActive -> "Accès distant authentifié"
                    !cfg.hasGateway() -> "Accès distant à configurer"
                    else -> Strings.remoteInactiveLabel
                }
                // The text is green whenever remoteActive is true, even while the label says
                // verification is running.
                Text(
                    statusLabel,
                    fontWeight = FontWeight.Bold,
                    color = if (remoteActive) ObteLinColors.success else MaterialTheme.colorScheme.onSurface,
                )
                // A missing endpoint always gives noRemoteConnectionFound, and an inactive state
                // with an endpoint shows it as last known.
                val meta = when {
                    remoteActive && vpnEp != null -> vpnEp
                    vpnEp != null -> "${Strings.lastKnownRemote} : $vpnEp"
                    else -> Strings.noRemoteConnectionFound
                }
                Text(
                    meta,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The check mark needs reach to be set and local to be true, and a null reach
                // shows a dash.
                Text(
                    "${Strings.localReachable}: ${if (reach.value?.local == true) "✓" else "—"}",
                    style = MaterialTheme.typography.labelSmall,
                    color = ObteLinColors.textMuted,
                )
            }
            // Only probing shows the spinner, and initializing alone changes the label but not
            // this.
            if (probing.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}
