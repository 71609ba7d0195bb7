/*
 * Chooses a management host and port for each router protocol and prints them as a text sheet,
 * which calls managementEndpoint once each for WinBox, WebFig and SSH.
 */
package com.obtelin.ticket.domain.model

/**
 * Single-quotes the value for a POSIX shell by replacing each ' with '"'"', so it's becomes
 * 'it'"'"'s'.
 */
internal fun shellQuote(value: String): String =
    "'${value.replace("'", "'\"'\"'")}'"

fun managementEndpoint(
    cfg: RouterConfig,
    protocol: RouterProtocol,
    path: AccessPath = AccessPath.AUTO,
    observations: List<ProtocolStatus> = emptyList()
): ManagementEndpoint? = with(cfg) {
    // Drops candidates whose port is outside 1..65535 or whose host is blank, starts with '-', or
    // holds whitespace, slashes, @, ?, # or quotes; gateway hosts are kept only when vpnEndpoint
    // returns a value.
    val endpoints = protocolEndpoints(protocol, path == AccessPath.VPN, path == AccessPath.LAN)
        .filter { (host, port) ->
            port in 1..65535 &&
                host.isNotBlank() &&
                !host.startsWith('-') &&
                host.none(Char::isWhitespace) &&
                host.none { it in "/\\@?#'\"" } &&
                (!isGatewayHost(host) || vpnEndpoint(protocol) != null)
        }
    // The first candidate with a matching reachable observation wins, else the first candidate; an
    // empty list returns null.
    val selected = endpoints.firstOrNull { (host, port) ->
        observations.firstOrNull { it.protocol == protocol && it.host == host && it.port == port }?.reachable == true
    } ?: endpoints.firstOrNull() ?: return null
    val observed = observations.firstOrNull {
        it.protocol == protocol && it.host == selected.first && it.port == selected.second
    }
    // reachable stays null when no observation matches the chosen pair.
    return ManagementEndpoint(selected.first, selected.second, isGatewayHost(selected.first), observed?.reachable)
}

fun managementConnectionSheet(cfg: RouterConfig, path: AccessPath, observations: List<ProtocolStatus> = emptyList()): String = with(cfg) {
    fun line(protocol: RouterProtocol): String {
        val endpoint = managementEndpoint(cfg, protocol, path, observations)
        val value = when (protocol) {
            RouterProtocol.WEBFIG -> endpoint?.webfigUrl(useTls)
            RouterProtocol.SSH -> endpoint?.sshCommand(username)
            else -> endpoint?.authority
        } ?: "Non configuré"
        return "${protocol.name} : $value"
    }
    return buildString {
        appendLine("Site : $name")
        appendLine("Utilisateur RouterOS : $username")
        appendLine("Chemin : ${path.name}")
        appendLine(line(RouterProtocol.WINBOX))
        appendLine(line(RouterProtocol.WEBFIG))
        appendLine(line(RouterProtocol.SSH))
        appendLine("Mot de passe exclu. Utiliser les identifiants RouterOS, pas le compte ObteLin.")
    }
}
