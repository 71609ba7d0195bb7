/*
 * Restores a configuration script by uploading it over SSH and then running the import command on
 * it, returning that command's output.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshExec
import com.obtelin.ticket.platform.sshPutFile

internal suspend fun importConfig(cfg: RouterConfig, rsc: String, host: String, port: Int): String {
    val user = cfg.username
    val pass = cfg.password
    val knownFingerprint = "obtelin-${cfg.id}"
    // Each restore reuses this fixed file name, and the upload completes before the import command
    // references it.
    val remotePath = "obtelin-restore.rsc"
    sshPutFile(host, port, user, pass, remotePath, rsc, hostKeyAlias = knownFingerprint)
    return sshExec(
        host = host,
        port = port,
        user = user,
        password = pass,
        command = "/import file-name=$remotePath",
        hostKeyAlias = knownFingerprint,
    )
}
