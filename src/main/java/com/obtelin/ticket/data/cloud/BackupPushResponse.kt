/*
 * Models the decoded server reply to a backup push.
 */
package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Fields absent from the reply decode to these defaults, so ok is false.
 */
@Serializable
internal data class BackupPushResponse(
    val ok: Boolean = false,
    val version: Int = 0,
    val updatedAtEpochMs: Long? = null,
)
