/*
 * Holds one router's stored connection settings and works out which hosts and ports to dial for
 * each service. It also holds the rules for accepting a live router's identity. The stored gateway
 * counts only once vpnHost() has passed it through sanitizeGatewayHost and isUsableVpnGateway.
 * onRemote, serviceHost, portForHost and every endpoint list build on that check, so a rejected
 * gateway falls back to the local host and local ports. Identity checks compare the serial number,
 * then the system id, then the identity name, and the accept methods combine them with pairing,
 * ambiguousLan and the names in the fleet.
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/**
 * Every field after the credentials has a default, so stored records that omit any of them still
 * decode. A port value of 0 means unset: the local API and web ports then fall back to defaults,
 * and remote ports count as not forwarded.
 */
@Serializable
data class RouterConfig(
    val id: String,
    val name: String,
    val host: String,
    val port: Int = 8728,
    val username: String,
    val password: String,
    val useTls: Boolean = false,
    val isActive: Boolean = false,
    val remoteHost: String = "",
    val useRemote: Boolean = false,
    val sshPort: Int = 22,
    val winboxPort: Int = 8291,
    val webPort: Int = 0,
    val cloudDnsName: String = "",
    val remoteApiPort: Int = 0,
    val remoteWinboxPort: Int = 0,
    val remoteSshPort: Int = 0,
    val remoteWebPort: Int = 0,
    /** Last known router identity. */
    val identityName: String = "",
    val boardName: String = "",
    /** Router serial number. */
    val serialNumber: String = "",
    /** Router system id. */
    val systemId: String = "",
    /** Router's direct public address (not the VPN gateway). */
    val directPublicHost: String = "",
    /** True when the local address may reach several routers. */
    val ambiguousLan: Boolean = false,
    /** True while pairing; any endpoint identity is accepted. */
    val pairing: Boolean = false,
    val vpnProtocol: String = "",
    val vpnPublicKey: String = "",
    val verifiedIdentity: Boolean = false,
    val allowUnpinnedTransition: Boolean = false,
    /** Colour of the router's launcher tile (ARGB); null = the reachability pill's colour. */
    val tileColorArgb: Int? = null,
    /** Shape of the launcher tile ([com.obtelin.ticket.ui.screens.RouterTileShape] tag); null = rounded. */
    val tileShapeTag: String? = null,
    /** Customer tag typed in the setup form; null when none. */
    val customerTag: String? = null,
    /** Devices seen on the router's LAN, as JSON, when known; null otherwise. */
    val keenDevicesJson: String? = null,
) {
    // ── Effective endpoints for the currently selected mode ──────────────────

    /** True when remote mode is on and a gateway exists. */
    fun onRemote(): Boolean = useRemote && hasPublicAccess()

    /** True when any gateway port is stored. */
    fun hasGatewayPorts(): Boolean =
        remoteApiPort > 0 || remoteWinboxPort > 0 || remoteSshPort > 0 || remoteWebPort > 0

    /** True when a usable VPN gateway is stored. */
    fun hasGateway(): Boolean = vpnHost() != null

    /** Prefer the gateway whenever one is stored. */
    fun preferGateway(): Boolean = vpnHost() != null

    /** True when remote mode targets the gateway host. */
    fun onGateway(): Boolean = onRemote() && isGatewayHost(serviceHost())

    /** Binary API port for [serviceHost]. */
    fun apiPortEff(): Int = portForHost(serviceHost(), RouterProtocol.API)

    /** WinBox port for [serviceHost]. */
    fun winboxPortEff(): Int = portForHost(serviceHost(), RouterProtocol.WINBOX)

    /** SSH port for [serviceHost]. */
    fun sshPortEff(): Int = portForHost(serviceHost(), RouterProtocol.SSH)

    /** Web port for [serviceHost]. */
    fun webPortEff(): Int = portForHost(serviceHost(), RouterProtocol.WEBFIG)

    /** Gateway in remote mode, else the local host. */
    fun apiHost(): String = if (useRemote && hasPublicAccess()) publicHost() else host

    /** Gateway only when the remote toggle is on AND a live public gateway exists. */
    fun serviceHost(): String =
        if (useRemote && hasPublicAccess()) publicHost() else host.ifBlank { apiHost() }

    /** Hosts to try when connecting, remote ones first in remote mode. */
    fun candidateHosts(): List<String> {
        val lanPrivate = host.trim()
        val cloud = remoteHosts()
        val ordered = if (useRemote) cloud + lanPrivate else listOf(lanPrivate) + cloud
        return ordered.filter { it.isNotBlank() }.distinct()
    }

    /**
     * Keeps only hosts whose API port, resolved per host through portForHost, is positive, so a
     * gateway without remoteApiPort is skipped. distinctBy on the host keeps the first port seen
     * for each host.
     */
    fun candidateEndpoints(): List<Pair<String, Int>> = candidateHosts()
        .mapNotNull { h ->
            portForHost(h, RouterProtocol.API).takeIf { it > 0 }?.let { h to it }
        }
        .distinctBy { it.first }

    /** True when [other] connects to the same target (host, gateway, mode, ports and credentials). */
    fun sameConnectionTarget(other: RouterConfig): Boolean =
        id == other.id &&
            useRemote == other.useRemote &&
            useTls == other.useTls &&
            host.trim().equals(other.host.trim(), ignoreCase = true) &&
            remoteHost.trim().equals(other.remoteHost.trim(), ignoreCase = true) &&
            cloudDnsName.trim().equals(other.cloudDnsName.trim(), ignoreCase = true) &&
            directPublicHost.trim().equals(other.directPublicHost.trim(), ignoreCase = true) &&
            username == other.username &&
            password == other.password &&
            port == other.port &&
            remoteApiPort == other.remoteApiPort &&
            winboxPort == other.winboxPort &&
            sshPort == other.sshPort &&
            webPort == other.webPort &&
            remoteWinboxPort == other.remoteWinboxPort &&
            remoteSshPort == other.remoteSshPort &&
            remoteWebPort == other.remoteWebPort

    /**
     * A port of 0 or below falls back to the default API port, choosing the TLS one when useTls is
     * set.
     */
    private fun localApiPort(): Int = port.takeIf { it > 0 } ?: if (useTls) 8729 else 8728

    /**
     * Used for every host that is not the gateway. Only API and web have fallbacks, so a
     * winboxPort or sshPort of 0 gives no endpoint in the lists that require a positive port.
     */
    private fun localPort(protocol: RouterProtocol): Int = when (protocol) {
        RouterProtocol.API -> localApiPort()
        RouterProtocol.WINBOX -> winboxPort
        RouterProtocol.SSH -> sshPort
        RouterProtocol.WEBFIG -> effectiveWebPort()
    }

    /**
     * Gateway ports have no fallback: 0 means the service is not forwarded through the gateway,
     * and callers drop it by requiring a positive port.
     */
    private fun gatewayPort(protocol: RouterProtocol): Int = when (protocol) {
        RouterProtocol.API -> remoteApiPort
        RouterProtocol.WINBOX -> remoteWinboxPort
        RouterProtocol.SSH -> remoteSshPort
        RouterProtocol.WEBFIG -> remoteWebPort
    }

    /**
     * localOnly wins when both flags are true. Each host is paired with its own port from
     * portForHost, and unlike candidateEndpoints, duplicates are removed by host and port
     * together.
     */
    fun protocolEndpoints(
        protocol: RouterProtocol,
        remoteOnly: Boolean = false,
        localOnly: Boolean = false,
    ): List<Pair<String, Int>> {
        val hosts = when {
            localOnly -> listOfNotNull(host.trim().takeIf { it.isNotBlank() })
            remoteOnly -> remoteHosts()
            else -> candidateHosts()
        }
        return hosts.mapNotNull { h ->
            portForHost(h, protocol).takeIf { it > 0 }?.let { h to it }
        }.distinctBy { "${it.first}:${it.second}" }
    }

    /**
     * Gives at most two entries. The direct public address is kept only when isPrivateOrCgnat
     * rejects it and it differs from the LAN host; the gateway follows if vpnHost accepts it. The
     * direct address gets local ports from portForHost, since only the gateway maps to remote
     * ports.
     */
    fun remoteHosts(): List<String> = listOfNotNull(
        directPublicHost.trim().takeIf {
            it.isNotBlank() &&
                !isPrivateOrCgnat(it) &&
                !it.equals(host.trim(), ignoreCase = true)
        },
        vpnHost(),
    )

    /** True when [targetHost] is the stored VPN gateway. */
    fun isGatewayHost(targetHost: String): Boolean {
        // With no usable gateway, nothing counts as the gateway, so portForHost then always
        // returns local ports.
        val gateway = vpnHost() ?: return false
        return targetHost.trim().equals(gateway, ignoreCase = true)
    }

    /**
     * Example: with gateway G accepted and remoteApiPort 10022, portForHost(G, API) gives 10022,
     * while the LAN host gets port or its TLS-dependent default.
     */
    fun portForHost(targetHost: String, protocol: RouterProtocol): Int =
        if (isGatewayHost(targetHost)) gatewayPort(protocol) else localPort(protocol)

    /**
     * Falls back to the LAN host when no usable gateway is stored.
     */
    fun publicHost(): String = vpnHost() ?: host

    fun displayApiEndpoint(): String {
        // The gateway is shown only in remote mode and only when vpnEndpoint accepts its API port.
        // The non-null assertion holds because vpnEndpoint returns null whenever vpnHost does. A
        // port of 0 leaves just the host.
        val h = if (onRemote() && vpnEndpoint(RouterProtocol.API) != null) vpnHost()!! else host
        val p = portForHost(h, RouterProtocol.API)
        return if (p > 0) "$h:$p" else h
    }

    /** The stored gateway host when it is usable as a VPN gateway. */
    fun vpnHost(): String? {
        val importedGateway = sanitizeGatewayHost(remoteHost)
        return importedGateway.takeIf { isUsableVpnGateway(it, cloudDnsName) }
    }

    /**
     * Drops unusable gateway hosts and VPS-owned remote ports; returns this when nothing changes.
     */
    fun sanitizedForVpn(vararg mikrotikAssigned: String): RouterConfig {
        // Works on local copies so that the result can be compared field by field with the stored
        // values at the end.
        var safeCloudDns = cloudDnsName.trim()
        var importedGateway = sanitizeGatewayHost(remoteHost)
        // A MikroTik cloud DNS name stored as gateway moves to the cloud DNS field.
        if (isMikrotikCloudDns(importedGateway)) {
            if (safeCloudDns.isBlank()) {
                safeCloudDns = importedGateway
            }
            importedGateway = ""
        }
        // Caller-supplied names are trimmed and blanks are dropped. They then go to
        // isUsableVpnGateway along with the cloud DNS name, which may just have been updated.
        val assigned = mikrotikAssigned.map { it.trim() }.filter { it.isNotBlank() }
        // A rejected gateway becomes an empty string, the field's default, rather than null.
        val effectiveGateway = importedGateway.takeIf {
            isUsableVpnGateway(it, safeCloudDns, *assigned.toTypedArray())
        }.orEmpty()
        // Each remote port survives only when it is positive and not flagged by
        // isVpsOwnServicePort. Any other value is reset to 0, which means not forwarded.
        val effectiveApiPort = remoteApiPort.takeIf {
            it > 0 && !isVpsOwnServicePort(it)
        } ?: 0
        val effectiveWinboxPort = remoteWinboxPort.takeIf {
            it > 0 && !isVpsOwnServicePort(it)
        } ?: 0
        val effectiveSshPort = remoteSshPort.takeIf {
            it > 0 && !isVpsOwnServicePort(it)
        } ?: 0
        val effectiveWebPort = remoteWebPort.takeIf {
            it > 0 && !isVpsOwnServicePort(it)
        } ?: 0
        // The comparison is against the raw stored fields, so even whitespace trimmed from
        // remoteHost or cloudDnsName counts as a change and produces a copy.
        if (
            effectiveGateway == remoteHost &&
            safeCloudDns == cloudDnsName &&
            effectiveApiPort == remoteApiPort &&
            effectiveWinboxPort == remoteWinboxPort &&
            effectiveSshPort == remoteSshPort &&
            effectiveWebPort == remoteWebPort
        ) {
            // Returning the same instance means a reference comparison shows that nothing changed.
            return this
        }
        return copy(
            remoteHost = effectiveGateway,
            cloudDnsName = safeCloudDns,
            remoteApiPort = effectiveApiPort,
            remoteWinboxPort = effectiveWinboxPort,
            remoteSshPort = effectiveSshPort,
            remoteWebPort = effectiveWebPort,
        )
    }

    // ── Per-service remote endpoints ──

    fun vpnEndpoint(protocol: RouterProtocol): String? {
        // A port flagged by isVpsOwnServicePort is treated like a missing one, so the result is
        // null, just as with no gateway or a port of 0.
        val h = vpnHost() ?: return null
        val p = portForHost(h, protocol)
        return if (p > 0 && !isVpsOwnServicePort(p)) "$h:$p" else null
    }

    fun publicEndpoint(protocol: RouterProtocol): String {
        // Without a gateway endpoint, the LAN host is used with its own port. When that port is 0,
        // only the host is returned, with no colon.
        val endpoint = vpnEndpoint(protocol) ?: run {
            val p = portForHost(host, protocol)
            if (p > 0) "$host:$p" else host
        }
        return endpoint
    }

    /**
     * Collects remote-only endpoints for all four services, then removes gateway entries whose
     * port is flagged by isVpsOwnServicePort. Example: with direct host D, gateway G and only
     * remoteSshPort set, the list holds D with its API, WinBox, SSH and web ports, plus G with the
     * SSH port.
     */
    fun remoteProbeEndpoints(): List<Pair<String, Int>> = listOf(
        RouterProtocol.API,
        RouterProtocol.WINBOX,
        RouterProtocol.SSH,
        RouterProtocol.WEBFIG,
    ).flatMap { protocolEndpoints(it, remoteOnly = true) }
        .filterNot { (h, p) -> isGatewayHost(h) && isVpsOwnServicePort(p) }
        .distinct()

    fun hasPublicAccess(): Boolean =
        vpnHost() != null

    /**
     * An explicit webPort wins; otherwise useTls picks 443, else 80.
     */
    fun effectiveWebPort(): Int = when {
        webPort > 0 -> webPort
        useTls -> 443
        else -> 80
    }

    fun webfigUrl(host: String = serviceHost()): String =
        serviceUrl("/webfig/", host)

    /**
     * Web service URL for [path] on [host] (defaults to [serviceHost]). Falls back to the
     * local host when [host] has no usable web port.
     */
    fun serviceUrl(path: String, host: String = serviceHost()): String {
        // Example: for a gateway with remoteWebPort 0, targetPort is 0, so the URL uses the LAN
        // host and effectiveWebPort instead.
        var targetHost = host
        var targetPort = portForHost(targetHost, RouterProtocol.WEBFIG)
        // Gateway hosts without a usable web port fall back to the local host
        if (targetPort <= 0 || (isGatewayHost(targetHost) && isVpsOwnServicePort(targetPort))) {
            targetHost = this.host
            targetPort = localPort(RouterProtocol.WEBFIG)
        }
        val p = targetPort
        val scheme = if (p == 443 || useTls) "https" else "http"
        val portPart = if ((scheme == "http" && p == 80) || (scheme == "https" && p == 443)) "" else ":$p"
        // A missing leading slash is added, so "webfig/" and "/webfig/" build the same URL.
        val cleanPath = if (path.startsWith("/")) path else "/$path"
        return "$scheme://$targetHost$portPart$cleanPath"
    }

    /**
     * True when a serial number, system id or non-generic identity name is known.
     */
    fun hasStrongFingerprint(): Boolean =
        serialNumber.isNotBlank() || systemId.isNotBlank() ||
            (identityName.isNotBlank() && !isGenericRouterIdentity(identityName))

    /** True when [target] is the configured local host. */
    fun isLocalHost(target: String): Boolean =
        host.trim().equals(target.trim(), ignoreCase = true)

    /**
     * Pure LAN identity probe: ignores the stored cloud gateway AND any cloud-DNS hostname.
     */
    fun forLocalIdentityProbe(): RouterConfig = copy(
        remoteHost = "",
        useRemote = false,
        cloudDnsName = "",
    )

    /**
     * Without a usable gateway, the copy has no LAN host, so only a qualifying direct public host
     * remains in candidateHosts. With a gateway, the LAN host is cleared, remoteHost is set to the
     * accepted gateway and remote mode is forced on.
     */
    fun forRemoteIdentityProbe(): RouterConfig {
        val h = vpnHost() ?: return copy(host = "", cloudDnsName = "")
        return copy(host = "", remoteHost = h, useRemote = true, cloudDnsName = "")
    }

    /**
     * The checks run in strict order. When both sides know a serial number, it alone decides;
     * otherwise the system id alone decides. Only then must a non-generic identity name match,
     * ignoring case, and a board name known on both sides must also agree. Example: same identity
     * but different boards gives false.
     */
    fun identityMatches(live: RouterIdentity): Boolean {
        if (serialNumber.isNotBlank() && live.serialNumber.isNotBlank()) {
            return serialNumber.equals(live.serialNumber, ignoreCase = true)
        }
        if (systemId.isNotBlank() && live.systemId.isNotBlank()) {
            return systemId.equals(live.systemId, ignoreCase = true)
        }
        // Fall back to the system identity; a differing known board name rejects the match.
        if (identityName.isBlank() || isGenericRouterIdentity(identityName) ||
            live.identity.isBlank()
        ) return false
        val systemIdentityStable = identityName.equals(live.identity, ignoreCase = true)
        val liveBoard = live.boardName
        val boardComparable =
            boardName.isNotBlank() && !liveBoard.isNullOrBlank()
        val boardConflict =
            boardComparable && !boardName.equals(liveBoard, ignoreCase = true)
        return systemIdentityStable && !boardConflict
    }

    /**
     * Every available fingerprint is checked, and any mismatch is a conflict. Generic identity
     * names on either side never conflict, and board names are not compared. A false result here
     * plus a false identityMatches leaves the case undecided.
     */
    fun identityConflicts(live: RouterIdentity): Boolean {
        if (serialNumber.isNotBlank() && live.serialNumber.isNotBlank() &&
            !serialNumber.equals(live.serialNumber, ignoreCase = true)
        ) return true
        if (systemId.isNotBlank() && live.systemId.isNotBlank() &&
            !systemId.equals(live.systemId, ignoreCase = true)
        ) return true
        // Two different non-generic identity names are a conflict.
        if (identityName.isNotBlank() && !isGenericRouterIdentity(identityName) &&
            live.identity.isNotBlank() &&
            !isGenericRouterIdentity(live.identity) &&
            !identityName.equals(live.identity, ignoreCase = true)
        ) return true
        return false
    }

    /**
     * Order matters: pairing accepts everything, then a strong fingerprint decides, and an
     * undecided result is accepted only on the configured LAN host. Without a fingerprint, only an
     * ambiguousLan local host is checked: it needs a non-generic live identity equal to name or
     * identityName. Every other case is accepted.
     */
    fun acceptsEndpointIdentity(host: String, live: RouterIdentity): Boolean {
        if (pairing) return true
        if (hasStrongFingerprint()) {
            if (identityMatches(live)) return true
            if (identityConflicts(live)) return false
            // Undecided: accept only on the configured local host.
            return isLocalHost(host)
        }
        // Without a strong fingerprint, an ambiguous LAN address needs a matching name.
        if (isLocalHost(host) && ambiguousLan) {
            if (isGenericRouterIdentity(live.identity)) return false
            if (!live.identity.equals(name, ignoreCase = true) &&
                !(identityName.isNotBlank() && live.identity.equals(identityName, ignoreCase = true))
            ) return false
        }
        return true
    }

    /**
     * Stricter than acceptsEndpointIdentity: a strong fingerprint that does not match gives false
     * even without a conflict. Otherwise the live identity must be non-generic and equal name or
     * identityName, and no other router id in the fleet may claim that name. So two configs named
     * Office both reject a router reporting Office.
     */
    fun acceptsLiveIdentity(live: RouterIdentity, fleet: List<RouterConfig> = emptyList()): Boolean {
        if (identityMatches(live)) return true
        if (hasStrongFingerprint()) return false
        val liveName = live.identity.trim()
        if (isGenericRouterIdentity(liveName)) return false
        if (!liveName.equals(name, ignoreCase = true) &&
            !liveName.equals(identityName, ignoreCase = true)
        ) return false
        if (fleet.isEmpty()) return true
        return fleet.none { other ->
            other.id != id &&
                (other.name.equals(liveName, ignoreCase = true) ||
                    other.identityName.equals(liveName, ignoreCase = true))
        }
    }

    /**
     * Display name. Names with a cloud account suffix prefer a non-generic identityName,
     * else the name without the suffix. Blank names fall back to identityName, host, or "MikroTik".
     */
    fun displayLabel(): String {
        val raw = name.trim()
        if (raw.isBlank()) {
            return identityName.ifBlank { host.ifBlank { "MikroTik" } }
        }
        if (!hasCloudAccountSuffix(raw)) return raw
        val bare = identityName.takeIf { it.isNotBlank() && !isGenericRouterIdentity(it) }
            ?: stripCloudAccountSuffix(raw).takeIf { it.isNotBlank() }
            ?: raw
        return bare
    }

    /**
     * Unlike displayLabel, there is no generic-name or suffix handling: any non-blank identityName
     * wins over name.
     */
    fun displayIdentity(): String = identityName.ifBlank { name }
}
