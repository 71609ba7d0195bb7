package com.obtelin.ticket.domain.model

import kotlinx.serialization.Serializable

/** 方案到期后的处理方式：移除，或仅通知。 */
@Serializable
enum class PlanExpiryMode(
    /** The mode as the router's expiry script writes it (its `%EXPMODE%` marker). */
    val wire: String,
    /** What becomes of the ticket once expired, as sent with the profile. */
    val onLogout: String,
) {
    REMOVE("rem", "remove"),
    NOTICE("ntf", "notice"),
}
