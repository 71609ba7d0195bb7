/*
 * Models a router record decoded from JSON, accepting several alternative key names per field and
 * defaulting every field so partial payloads still decode. It also derives whether any remote port
 * is configured and which VPN gateway host to use, leaving sanitizing and validation to domain
 * helpers.
 */
package com.obtelin.ticket.data.cloud

import com.obtelin.ticket.domain.model.isUsableVpnGateway
import com.obtelin.ticket.domain.model.sanitizeGatewayHost
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class CloudRouter(
    /** Chave externa opcional. */
    val externalKey: String? = null,
    val archived: Boolean = false,
    val id: String = "",
    val name: String = "",
    @JsonNames("local_host", "lan_host") val localHost: String = "",
    @JsonNames("gateway_host", "vpn_host", "vps_host") val gatewayHost: String = "",
    @JsonNames("tunnel_ip", "wg_ip", "wireguard_ip") val tunnelIp: String = "",
    @JsonNames("has_tunnel") val hasTunnel: Boolean = false,
    val online: Boolean = false,
    /** Portas remotas (DNAT). */
    @JsonNames("remote_api_port", "public_api_port", "dnat_api_port", "vpn_api_port") val remoteApiPort: Int = 0,
    @JsonNames("remote_winbox_port", "public_winbox_port", "dnat_winbox_port", "vpn_winbox_port") val remoteWinboxPort: Int = 0,
    @JsonNames("remote_ssh_port", "public_ssh_port", "dnat_ssh_port", "vpn_ssh_port") val remoteSshPort: Int = 0,
    @JsonNames("remote_web_port", "public_web_port", "dnat_web_port", "vpn_web_port") val remoteWebPort: Int = 0,
) {
    /**
     * A port counts only when positive, so the default 0 means unset.
     */
    fun hasRemotePorts(): Boolean =
        remoteApiPort > 0 || remoteWinboxPort > 0 || remoteSshPort > 0 || remoteWebPort > 0

    /**
     * Gateway VPN saneado (ou o fallback, se o gateway estiver em branco);
     * vazio se não for utilizável.
     */
    fun vpnGateway(fallback: String = ""): String {
        // A non-blank gatewayHost always wins; the fallback is sanitized only when gatewayHost is
        // blank.
        val candidate = sanitizeGatewayHost(gatewayHost.ifBlank { fallback })
        return candidate.takeIf {
            // The trimmed tunnel IP and the untrimmed local host are checked against the
            // candidate; a rejected candidate becomes "" through orEmpty.
            isUsableVpnGateway(it, tunnelIp.trim(), localHost)
        }.orEmpty()
    }
}
