/*
 * One management address chosen for a protocol: host, port, whether it goes through the VPN
 * gateway, and the last observed reachability (null when never tested).
 */
package com.obtelin.ticket.domain.model

data class ManagementEndpoint(val host: String, val port: Int, val remote: Boolean, val reachable: Boolean?) {
    val authority: String get() = "$host:$port"

    fun webfigUrl(useTls: Boolean): String = "${if (useTls) "https" else "http"}://$authority"

    fun sshCommand(username: String): String = "ssh -p $port ${shellQuote(username)}@$host"
}
