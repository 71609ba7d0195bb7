/*
 * Holds one router's identity, version, tunnel address, status, access level and timestamps (kept
 * as plain strings), decoded as one record.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * A field missing from the input takes its default, so a bare object decodes as an offline router
 * with owner access.
 */
@Serializable
data class VpsRouter(
    val id: Int = 0,
    val name: String = "",
    val rosVersion: String = "",
    val tunnelIp: String? = null,
    val status: String = "offline",
    val activeTransport: String? = null,
    val lastSeen: String? = null,
    val createdAt: String? = null,
    val externalKey: String? = null,
    val archivedAt: String? = null,
    val access: String = "owner",
    val ownerName: String? = null,
)
