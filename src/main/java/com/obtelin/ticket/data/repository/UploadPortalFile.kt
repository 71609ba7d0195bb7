/*
 * Writes text content to a remote path on the router over SSH with the router's stored credentials
 * and a host-key name built from its id.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshPutFile

internal suspend fun uploadPortalFile(cfg: RouterConfig, remote: String, content: String, host: String, port: Int) {
    val user = cfg.username
    val pass = cfg.password
    val knownFingerprint = "obtelin-${cfg.id}"
    sshPutFile(host, port, user, pass, remote, content, hostKeyAlias = knownFingerprint)
}
