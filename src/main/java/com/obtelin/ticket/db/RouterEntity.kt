/*
 * Holds one router's connection settings as an immutable value, with local and remote ports kept
 * separately, plus identity details.
 */
package com.obtelin.ticket.db

/**
 * Flags such as useTls, isActive and useRemote are Long values, not Boolean, so callers compare
 * them as numbers.
 */
data class RouterEntity(
    val id: String,
    val name: String,
    val host: String,
    val port: Long,
    val username: String,
    val password: String,
    val useTls: Long,
    val isActive: Long,
    val remoteHost: String,
    val useRemote: Long,
    val sshPort: Long,
    val winboxPort: Long,
    val webPort: Long,
    val cloudDnsName: String,
    val remoteApiPort: Long,
    val remoteWinboxPort: Long,
    val remoteSshPort: Long,
    val remoteWebPort: Long,
    val identityName: String,
    val boardName: String,
    val serialNumber: String,
    val systemId: String,
    val directPublicHost: String
)
