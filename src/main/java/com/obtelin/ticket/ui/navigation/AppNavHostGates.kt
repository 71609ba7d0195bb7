/*
 * Full-cover gates drawn over a route that cannot be used yet: the paywall without a paid plan,
 * the sign-in prompt on account routes, and the offline cover on routes that need the router live.
 * Each fills its box and takes the clicks, so the route under it keeps its state but is not used.
 */
package com.obtelin.ticket.ui.navigation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PortableWifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.obtelin.ticket.ui.i18n.Strings

/** The common frame of a gate: an icon, a title, a line of text and the gate's buttons. */
@Composable
private fun GateFrame(icon: ImageVector, title: String, body: String, buttons: @Composable () -> Unit) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface.copy(alpha = 0.97f)) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(icon, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Text(body, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
            buttons()
        }
    }
}

@Composable
internal fun PaywallGate(loggedIn: Boolean, onSubscribe: () -> Unit, onAccount: () -> Unit) {
    GateFrame(
        Icons.Default.Lock,
        Strings.tr("Fonction réservée aux abonnés", "Subscribers only"),
        Strings.tr("Activez un abonnement pour gérer vos routeurs et vendre vos tickets.", "Activate a subscription to manage your routers and sell your tickets."),
    ) {
        Button(onClick = onSubscribe) { Text(Strings.subscription) }
        // Signed out, the account route is where one signs in first.
        if (!loggedIn) TextButton(onClick = onAccount) { with(SignInTextLambda) { invoke() } }
    }
}

@Composable
internal fun AccountGate(onLogin: () -> Unit, onHome: () -> Unit, serverReachable: Boolean, retrying: Boolean, onRetry: () -> Unit) {
    GateFrame(
        Icons.Default.CloudOff,
        Strings.tr("Compte ObteLin requis", "ObteLin account required"),
        Strings.tr("Connectez-vous à votre compte cloud pour ouvrir cette page.", "Sign in to your cloud account to open this page."),
    ) {
        Button(onClick = onLogin, content = CloudAccountButtonTextLambda)
        // With a stored token the session may only need checking again.
        if (serverReachable) {
            if (retrying) CircularProgressIndicator() else OutlinedButton(onClick = onRetry) { Text(Strings.retry) }
        }
        TextButton(onClick = onHome) { Text(Strings.tr("Accueil", "Home")) }
    }
}

@Composable
internal fun OfflineGate(onRetry: () -> Unit, onOffline: () -> Unit, onSwitch: () -> Unit) {
    GateFrame(
        Icons.Default.PortableWifiOff,
        Strings.RouterOfflineShort,
        Strings.tr("Cette page a besoin du routeur en direct. Réessayez, consultez vos rapports hors ligne ou changez de routeur.", "This page needs the router live. Retry, read your reports offline or switch router."),
    ) {
        Button(onClick = onRetry) { Text(Strings.retry) }
        OutlinedButton(onClick = onOffline, content = ReportsButtonTextLambda)
        TextButton(onClick = onSwitch) { Text(Strings.tr("Changer de routeur", "Switch router")) }
    }
}
