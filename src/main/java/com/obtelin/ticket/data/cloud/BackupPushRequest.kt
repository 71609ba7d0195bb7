package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/**
 * Corpo da requisição de envio de backup: o conteúdo serializado em [payload],
 * o dispositivo de origem em [deviceId] e a [version] do backup.
 */
@Serializable
internal data class BackupPushRequest(
    val payload: String,
    val deviceId: String,
    val version: Int,
)
