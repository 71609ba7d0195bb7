/*
 * Runs one command on a router over SSH and returns its output as a string, with the connection
 * tagged obtelin- plus the router id.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshExec

internal suspend fun sshRunCommand(cfg: RouterConfig, command: String, path: String, connect: Int): String =
    sshExec(
        host = path,
        port = connect,
        user = cfg.username,
        password = cfg.password,
        command = command,
        hostKeyAlias = "obtelin-${cfg.id}",
    )
