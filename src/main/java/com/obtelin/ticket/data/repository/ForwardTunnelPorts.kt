/*
 * Opens a local SSH forward for each requested router port and records the returned local port
 * under that router port in out.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshForwardLocal

internal suspend fun forwardTunnelPorts(
    repository: RouterRepository,
    ports: List<Int>,
    config: RouterConfig,
    ip: String,
    out: MutableMap<Int, Int>,
    host: String,
    sshPort: Int,
) {
    for (port in ports) {
        // A failed forward is skipped silently, so its port gets no entry in out.
        runCatching { sshForwardLocal("jpc-${config.id}", host, sshPort, config.username, config.password, ip, port, hostKeyAlias = "obtelin-${config.id}") }
            .onSuccess { out[port] = it }
    }
}
