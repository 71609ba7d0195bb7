/*
 * Downloads one router file over SSH as a byte array, signing in with the username and password
 * from the router config.
 */
package com.obtelin.ticket.data.repository

import com.obtelin.ticket.data.files.RouterFile
import com.obtelin.ticket.domain.model.RouterConfig
import com.obtelin.ticket.platform.sshGetFile

/**
 * The path argument is used as the SSH host and connect as the port, and the file's name is used
 * as the remote name.
 */
internal suspend fun readRouterFileBytes(
    cfg: RouterConfig,
    f: RouterFile,
    path: String,
    connect: Int
): ByteArray = sshGetFile(
    host = path,
    port = connect,
    user = cfg.username,
    password = cfg.password,
    remotePath = f.name,
    hostKeyAlias = "obtelin-${cfg.id}",
)
