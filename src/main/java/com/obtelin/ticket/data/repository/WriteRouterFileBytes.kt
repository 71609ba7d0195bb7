/*
 * Uploads a byte array to a router over SSH under the name in clean, signing in with the router
 * config's credentials.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshPutBytes

internal suspend fun writeRouterFileBytes(
    cfg: RouterConfig,
    clean: String,
    bytes: ByteArray,
    path: String,
    connect: Int
) {
    // The path argument is the SSH host and connect is the port. The connection id has the form
    // obtelin- plus the router id.
    sshPutBytes(
        host = path,
        port = connect,
        user = cfg.username,
        password = cfg.password,
        remotePath = clean,
        bytes = bytes,
        hostKeyAlias = "obtelin-${cfg.id}",
    )
}
