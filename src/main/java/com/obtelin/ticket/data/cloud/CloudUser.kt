package com.obtelin.ticket.data.cloud

import kotlinx.serialization.Serializable

/** Cloud 使用者摘要。 */
@Serializable
data class CloudUser(
    val id: String,
    val email: String,
    val role: String = "user",
    val displayName: String = "",
    val permissions: List<String> = emptyList(),
)
