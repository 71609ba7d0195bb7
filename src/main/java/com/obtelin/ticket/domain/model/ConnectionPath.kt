/*
 * Picks how the router is currently reached and maps that choice to a French user message;
 * connectionKind's result feeds connectionRecoveryMessage.
 */
package com.obtelin.ticket.domain.model

/** Message affiché à l'utilisateur selon le chemin de connexion vers le routeur. */
fun connectionRecoveryMessage(kind: ConnectionKind): String = when (kind) {
    ConnectionKind.CHECKING -> "Réseau changé : recherche du routeur en local et à distance…"
    ConnectionKind.LAN -> "Connexion locale rétablie — vous pouvez continuer sur le Wi-Fi du MikroTik."
    ConnectionKind.VPN -> "Accès distant confirmé — vous pouvez continuer via votre connexion Internet."
    ConnectionKind.OFFLINE -> "Le routeur ne répond pas encore. La reconnexion se poursuit automatiquement."
}

/** Le chemin distant est préféré quand le routeur est configuré pour l'accès distant et joignable ainsi. */
fun connectionKind(cfg: RouterConfig, reach: RouterReachability?): ConnectionKind {
    // A missing or still-pending probe yields CHECKING, whatever the flags say.
    if (reach == null || reach.pending) return ConnectionKind.CHECKING
    return when {
        // When useRemote is set and both paths are up, VPN wins over LAN; without useRemote, LAN
        // wins, and remote-only reach still gives VPN.
        cfg.useRemote && reach.remote -> ConnectionKind.VPN
        reach.local -> ConnectionKind.LAN
        reach.remote -> ConnectionKind.VPN
        else -> ConnectionKind.OFFLINE
    }
}
