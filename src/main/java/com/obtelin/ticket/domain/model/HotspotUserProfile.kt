/*
 * Serializable hotspot user profile: only name is required, limits are strings except the nullable
 * dataLimitBytes, and sharedUsers defaults to "1".
 */
package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class HotspotUserProfile(
    val id: String = "",
    val name: String,
    val rateLimit: String = "",
    val sharedUsers: String = "1",
    val sessionTimeout: String = "",
    val dataLimitBytes: Long? = null,
    val onLogin: String = ""
)
